/*
 * String helpers for slash-separated media ids and for building server URLs from them.
 */
package cn.jpush.im.android.utils;

import cn.jpush.im.android.IMConfigs;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String getStorageType(String mediaId) {
        // Returns the part before the first slash, so store/image/a.jpg gives store. Returns null
        // for empty input, no slash, or a leading slash.
        int index = isEmpty(mediaId) ? -1 : mediaId.indexOf('/');
        return index > 0 ? mediaId.substring(0, index) : null;
    }

    public static String getFileName(String mediaId) {
        // Returns the text after the last slash, or the whole id if it has none. A null id throws.
        return mediaId.substring(mediaId.lastIndexOf('/') + 1);
    }

    public static String buildUrl(String mediaId, String[] params) {
        StringBuilder builder = new StringBuilder(IMConfigs.getServerUrl()).append('/').append(mediaId);
        // Params are appended as they are, with no separators.
        for (String param : params) {
            builder.append(param);
        }
        return builder.toString();
    }

    public static String buildUrl(String mediaId, String kind, String suffix) {
        return IMConfigs.getServerUrl() + '/' + kind + '/' + mediaId + (suffix != null ? suffix : "");
    }

    public static String buildUrl(String mediaId, boolean thumbnail) {
        // A true thumbnail flag appends the query ?thumbnail to the URL.
        return IMConfigs.getServerUrl() + '/' + mediaId + (thumbnail ? "?thumbnail" : "");
    }
}
