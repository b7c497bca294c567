/*
 * Builds per-conversation media directories under the app's internal files directory and writes
 * byte arrays into files there.
 */
package cn.jpush.im.android.utils;

import cn.jpush.im.android.api.JMessageClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class PathUtils {
    private static final String TAG = PathUtils.class.getSimpleName();

    private PathUtils() {
    }

    /**
     * Needs JMessageClient to hold a context. For example, kind images, type single, ID bob and
     * key key give <filesDir>/images/single_bob_key.
     */
    private static String getDir(String kind, String targetType, String targetID, String targetAppKey) {
        return new File(JMessageClient.getContext().getFilesDir(),
                kind + File.separator + targetType + "_" + targetID + "_" + targetAppKey).getAbsolutePath();
    }

    public static String getImageDir(String targetType, String targetID, String targetAppKey) {
        return getDir("images", targetType, targetID, targetAppKey);
    }

    public static String getThumbnailDir(String targetType, String targetID, String targetAppKey) {
        return getDir("thumbnails", targetType, targetID, targetAppKey);
    }

    public static String getVoiceDir(String targetType, String targetID, String targetAppKey) {
        return getDir("voices", targetType, targetID, targetAppKey);
    }

    public static String getFileDir(String targetType, String targetID, String targetAppKey) {
        return getDir("files", targetType, targetID, targetAppKey);
    }

    public static File saveFile(byte[] data, String dir, String fileName) {
        File file = new File(dir, fileName);
        // Creates any missing parent directories before the stream opens. If the directory still
        // cannot be used, the open fails and is handled below.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return file;
        } catch (IOException e) {
            LogUtil.error(TAG, "save file failed: " + file, e);
            return null;
        }
    }
}
