/*
 * Immutable chat message: a numeric id, the conversation target given as type, id and app key, a
 * direction, and typed content. The target triple matches the one ConversationManager uses to key
 * listeners, so a message can be routed to its listener.
 */
package cn.jpush.im.android.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.MessageDirect;

public class Message {
    private final int id;
    private final String targetType;
    private final String targetID;
    private final String targetAppKey;
    private final MessageDirect direct;
    private final ContentType contentType;
    /**
     * Meant to be of the kind named by contentType; the constructor does not check that it is.
     */
    private final MessageContent content;

    public Message(int id, String targetType, String targetID, String targetAppKey, MessageDirect direct,
                   ContentType contentType, MessageContent content) {
        this.id = id;
        this.targetType = targetType;
        this.targetID = targetID;
        this.targetAppKey = targetAppKey;
        this.direct = direct;
        this.contentType = contentType;
        this.content = content;
    }

    public int getId() {
        return id;
    }

    public String getTargetType() {
        return targetType;
    }

    public String getTargetID() {
        return targetID;
    }

    public String getTargetAppKey() {
        return targetAppKey;
    }

    public MessageDirect getDirect() {
        return direct;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public MessageContent getContent() {
        return content;
    }
}
