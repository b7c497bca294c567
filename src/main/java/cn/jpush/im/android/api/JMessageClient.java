/*
 * Static entry point that holds the application context and derives the current user from the id
 * stored in IMConfigs.
 */
package cn.jpush.im.android.api;

import android.content.Context;

import cn.jpush.im.android.IMConfigs;
import cn.jpush.im.android.model.UserInfo;
import cn.jpush.im.android.storage.UserInfoStorage;

public final class JMessageClient {
    private static Context context;

    private JMessageClient() {
    }

    public static void init(Context context) {
        // Keeps the application context rather than the caller's context.
        JMessageClient.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static UserInfo getMyInfo() {
        long userId = IMConfigs.getUserId();
        if (0L == userId) {
            return null;
        }
        UserInfo userInfo = UserInfoStorage.getInstance().queryUserInfo(userId);
        // A stored id with no users row still yields a UserInfo with a null name, so a nonzero id
        // never gives null.
        return userInfo != null ? userInfo : new UserInfo(userId, null);
    }

    public static void logout() {
        // Storing 0 makes getMyInfo return null.
        IMConfigs.setUserId(0L);
    }
}
