/*
 * Callback for a single conversation that receives updated content and status changes for its
 * messages.
 */
package cn.jpush.im.android.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.MessageStatus;

public interface MessageListener {
    void onContentUpdated(Message message, MessageContent content);

    void onStatusUpdated(Message message, MessageStatus status);
}
