/*
 * Keeps the current user id, the global no-disturb value and the server URL in a private
 * SharedPreferences file named im_configs, with a static getter and setter for each.
 */
package cn.jpush.im.android;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.im.android.api.JMessageClient;

public final class IMConfigs {
    private static final String PREFS_NAME = "im_configs";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_NO_DISTURB_GLOBAL = "no_disturb_global";
    private static final String KEY_SERVER_URL = "server_url";

    private IMConfigs() {
    }

    private static SharedPreferences getPreferences() {
        // JMessageClient.init must run first; until then getContext returns null and this call
        // throws a NullPointerException.
        return JMessageClient.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static long getUserId() {
        // 0 means no user is stored, which JMessageClient treats as logged out.
        return getPreferences().getLong(KEY_USER_ID, 0L);
    }

    public static void setUserId(long userId) {
        // commit writes synchronously, so a read that follows in this process sees the new value.
        getPreferences().edit().putLong(KEY_USER_ID, userId).commit();
    }

    public static int getNoDisturbGlobal() {
        return getPreferences().getInt(KEY_NO_DISTURB_GLOBAL, 0);
    }

    public static void setNoDisturbGlobal(int noDisturbGlobal) {
        getPreferences().edit().putInt(KEY_NO_DISTURB_GLOBAL, noDisturbGlobal).commit();
    }

    public static String getServerUrl() {
        // Returns an empty string when no URL has been set.
        return getPreferences().getString(KEY_SERVER_URL, "");
    }

    public static void setServerUrl(String serverUrl) {
        getPreferences().edit().putString(KEY_SERVER_URL, serverUrl).commit();
    }
}
