/*
 * Singleton registry of MessageListener objects. Each listener is keyed by the conversation triple
 * of target type, id and app key.
 */
package cn.jpush.im.android.manager;

import cn.jpush.im.android.model.MessageListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConversationManager {
    private static final ConversationManager INSTANCE = new ConversationManager();
    private final Map<String, MessageListener> listeners = new ConcurrentHashMap<String, MessageListener>();

    private ConversationManager() {
    }

    public static ConversationManager getInstance() {
        return INSTANCE;
    }

    private static String key(String targetType, String targetID, String targetAppKey) {
        // Example: single, bob, key gives "single/bob/key"; a null part becomes the text "null".
        return targetType + "/" + targetID + "/" + targetAppKey;
    }

    public void registerListener(String targetType, String targetID, String targetAppKey, MessageListener listener) {
        // A second registration for the same target replaces the first; a null listener is
        // rejected by ConcurrentHashMap.
        listeners.put(key(targetType, targetID, targetAppKey), listener);
    }

    public MessageListener findListener(String targetType, String targetID, String targetAppKey) {
        // Returns null when nothing is registered for the target.
        return listeners.get(key(targetType, targetID, targetAppKey));
    }
}
