/*
 * Keeps a process-wide map from a message key to its progress listener, so the listener can be
 * looked up later by the same three values.
 */
package cn.jpush.im.android.utils;

import cn.jpush.im.android.api.callback.ProgressUpdateCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ProgressCallbacks {
    /**
     * ConcurrentHashMap allows registration and lookup from different threads. Nothing here
     * removes entries, so registering the same key again replaces the earlier listener.
     */
    private static final Map<String, ProgressUpdateCallback> callbacks = new ConcurrentHashMap<String, ProgressUpdateCallback>();

    private ProgressCallbacks() {
    }

    public static void register(String targetID, String targetAppKey, int messageId, ProgressUpdateCallback callback) {
        // The key is targetID/targetAppKey/messageId, for example bob/key/7. A null callback
        // throws NullPointerException, since ConcurrentHashMap rejects null values.
        callbacks.put(targetID + "/" + targetAppKey + "/" + messageId, callback);
    }

    public static ProgressUpdateCallback getProgressCallback(String targetID, String targetAppKey, int messageId) {
        return callbacks.get(targetID + "/" + targetAppKey + "/" + messageId);
    }
}
