/*
 * Holds one protocol command in both directions: the first constructor builds an outgoing command
 * from a type, request id, content and payload object, and the byte-array constructor parses a
 * ProtoPacket received as bytes. The numeric type selects which ProtoBody field carries the
 * payload, and the parsing switch and toProtobuf map their shared numbers to the same fields, so a
 * type's number and payload class must agree. toProtobuf rebuilds a packet from the fields, the
 * head holding type, version, flags, request id and optional content, the body holding the
 * optional extra block and payload. toString gives a one-line summary for logs.
 */
package cn.jpush.im.android.net.request;

import cn.jpush.im.android.net.protocol.ProtoType;
import cn.jpush.im.android.net.protocol.send.ProtoSendCustom;
import cn.jpush.im.android.net.protocol.send.ProtoSendFile;
import cn.jpush.im.android.net.protocol.send.ProtoSendImage;
import cn.jpush.im.android.net.protocol.send.ProtoSendText;
import cn.jpush.im.android.net.protocol.send.ProtoSendVoice;
import cn.jpush.im.android.net.protocol.chat.ProtoAck;
import cn.jpush.im.android.net.protocol.chat.ProtoChatState;
import cn.jpush.im.android.net.protocol.chat.ProtoMessageStatus;
import cn.jpush.im.android.net.protocol.chat.ProtoReceipt;
import cn.jpush.im.android.net.protocol.chat.ProtoRevoke;
import cn.jpush.im.android.net.protocol.chat.ProtoSync;
import cn.jpush.im.android.net.protocol.chat.ProtoTyping;
import cn.jpush.im.android.net.protocol.packet.ProtoBody;
import cn.jpush.im.android.net.protocol.packet.ProtoExtra;
import cn.jpush.im.android.net.protocol.packet.ProtoHeader;
import cn.jpush.im.android.net.protocol.packet.ProtoPacket;
import cn.jpush.im.android.net.protocol.session.ProtoLoginReq;
import cn.jpush.im.android.net.protocol.session.ProtoLogoutReq;
import cn.jpush.im.android.net.protocol.session.ProtoSessionReq;
import cn.jpush.im.android.net.protocol.user.ProtoAddFriend;
import cn.jpush.im.android.net.protocol.user.ProtoAvatar;
import cn.jpush.im.android.net.protocol.user.ProtoBlacklist;
import cn.jpush.im.android.net.protocol.user.ProtoFileInfo;
import cn.jpush.im.android.net.protocol.user.ProtoGroupInfo;
import cn.jpush.im.android.net.protocol.user.ProtoListInfo;
import cn.jpush.im.android.net.protocol.user.ProtoMemberInfo;
import cn.jpush.im.android.net.protocol.user.ProtoReadState;
import cn.jpush.im.android.net.protocol.user.ProtoRemoveFriend;
import cn.jpush.im.android.net.protocol.user.ProtoRoomInfo;
import cn.jpush.im.android.net.protocol.user.ProtoSearch;
import cn.jpush.im.android.net.protocol.user.ProtoSettings;
import cn.jpush.im.android.net.protocol.user.ProtoSyncFriend;
import cn.jpush.im.android.net.protocol.user.ProtoUpdateFriend;
import cn.jpush.im.android.net.protocol.user.ProtoUserInfo;
import cn.jpush.im.android.net.protocol.msg.MessageProto;
import cn.jpush.im.android.net.protocol.msg.ProtoMessageGroup;
import cn.jpush.im.android.net.protocol.msg.ProtoNotice;
import cn.jpush.im.android.utils.LogUtil;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

public final class ProtoCommand
{
    private static final String[] strings;
    /**
     * The parsing constructor fills header from the body's extra block; the field-based
     * constructor leaves it null.
     */
    ProtoExtra header;
    /**
     * Typed as Object, but it must be the protobuf message class that matches type, since
     * toProtobuf casts it by type.
     */
    Object payload;
    int flags;
    /**
     * Starts at -1; toString prints status and tag only when it is 0 or more.
     */
    int status;
    String tag;
    String content;
    long requestId;
    /**
     * Selects the body field for the payload in both directions, e.g. 5 means a ProtoSendText in
     * the sendText field.
     */
    int type;
    int version;

    /**
     * Outgoing form: flags and version default to 1 and status to -1, and with no header
     * toProtobuf emits a body without an extra block.
     */
    public ProtoCommand(final int type, final long requestId, final String content, final Object payload) {
        this.flags = 1;
        this.status = -1;
        this.type = type;
        this.version = 1;
        this.requestId = requestId;
        this.content = content;
        this.payload = payload;
    }

    public ProtoCommand(final byte[] data) throws InvalidProtocolBufferException {
        this.flags = 1;
        this.status = -1;
        // parseFrom reads the whole array; on malformed bytes the InvalidProtocolBufferException
        // propagates and no command is made.
        final ProtoPacket packet = ProtoPacket.parseFrom(data);
        final ProtoHeader head = packet.getHead();
        final ProtoBody body = packet.getBody();
        // Type, version and requestId come from the head, and content is read as UTF-8 text.
        this.type = head.getType();
        this.version = head.getVersion();
        this.requestId = head.getRequestId();
        if (head.getContent() != null) {
            this.content = head.getContent().toStringUtf8();
        }
        // The extra block is taken from the body for every type, including ones the switch does
        // not know.
        this.header = body.getExtra();
        // Each known type reads its matching body getter; a type with no case, e.g. 17 or 44,
        // leaves payload null and logs a warning ending with the type number.
        switch (this.type) {
            case 1: {
                this.payload = body.getMessageProto();
                break;
            }
            case 2: {
                this.payload = body.getMessageGroup();
                break;
            }
            case 3: {
                this.payload = body.getUserInfo();
                break;
            }
            case 4: {
                this.payload = body.getGroupInfo();
                break;
            }
            case 5: {
                this.payload = body.getSendText();
                break;
            }
            case 6: {
                this.payload = body.getSendImage();
                break;
            }
            case 7: {
                this.payload = body.getSendVoice();
                break;
            }
            case 8: {
                this.payload = body.getReceipt();
                break;
            }
            case 9: {
                this.payload = body.getRevoke();
                break;
            }
            case 10: {
                this.payload = body.getAck();
                break;
            }
            case 11: {
                this.payload = body.getTyping();
                break;
            }
            case 12: {
                this.payload = body.getSync();
                break;
            }
            case 13: {
                this.payload = body.getMemberInfo();
                break;
            }
            case 14: {
                this.payload = body.getFileInfo();
                break;
            }
            case 15: {
                this.payload = body.getRoomInfo();
                break;
            }
            case 16: {
                this.payload = body.getListInfo();
                break;
            }
            case 18: {
                this.payload = body.getSendCustom();
                break;
            }
            case 19: {
                this.payload = body.getSendFile();
                break;
            }
            case 23: {
                this.payload = body.getNotice();
                break;
            }
            case 31: {
                this.payload = body.getAddFriend();
                break;
            }
            case 32: {
                this.payload = body.getRemoveFriend();
                break;
            }
            case 33: {
                this.payload = body.getUpdateFriend();
                break;
            }
            case 34: {
                this.payload = body.getSyncFriend();
                break;
            }
            case 35: {
                this.payload = body.getBlacklist();
                break;
            }
            case 36: {
                this.payload = body.getReadState();
                break;
            }
            case 37: {
                this.payload = body.getAvatar();
                break;
            }
            case 38: {
                this.payload = body.getSearch();
                break;
            }
            case 39: {
                this.payload = body.getLoginReq();
                break;
            }
            case 40: {
                this.payload = body.getLogoutReq();
                break;
            }
            case 41: {
                this.payload = body.getSessionReq();
                break;
            }
            case 42: {
                this.payload = body.getChatState();
                break;
            }
            case 43: {
                this.payload = body.getMessageStatus();
                break;
            }
            case 55: {
                this.payload = body.getSettings();
                break;
            }
            case 60: {
                this.payload = body.getCommand60Body();
                break;
            }
            case 61: {
                this.payload = body.getTypeRef();
                break;
            }
            case 62: {
                this.payload = body.getCommand62Body();
                break;
            }
            default: {
                LogUtil.warn(ProtoCommand.strings[0], ProtoCommand.strings[10] + this.type);
                break;
            }
        }
    }

    /**
     * Returns this so it can be chained, e.g. new ProtoCommand(...).setContent(text).toProtobuf().
     */
    public final ProtoCommand setContent(final String content) {
        this.content = content;
        return this;
    }

    /**
     * Builds head and body from the current fields each time it is called, so later setContent or
     * setPayload changes show up in the next packet.
     */
    public final ProtoPacket toProtobuf() {
        final ProtoHeader.Builder headerBuilder = ProtoHeader.newBuilder().setType(this.type).setVersion(this.version).setFlags(this.flags).setRequestId(this.requestId);
        // Content goes into the head only when non-null and not blank after trimming: "  " is sent
        // as no content, while " a " is sent untrimmed as " a ".
        if (this.content != null && !"".equalsIgnoreCase(this.content.trim())) {
            headerBuilder.setContent(ByteString.copyFromUtf8(this.content));
        }
        // The head is attached here when the packet builder is created; the body is added last.
        final ProtoPacket.Builder packetBuilder = ProtoPacket.newBuilder().setHead(headerBuilder.build());
        final int type = this.type;
        final Object payload = this.payload;
        final ProtoExtra header = this.header;
        final ProtoBody.Builder bodyBuilder = ProtoBody.newBuilder();
        // setExtra is skipped for a null header, as protobuf builder setters reject null.
        if (header != null) {
            bodyBuilder.setExtra(header);
        }
        // With no payload the body holds at most the extra block; otherwise the cast must match
        // the type, or a ClassCastException escapes, e.g. type 5 with a ProtoSendImage payload.
        if (payload != null) {
            switch (type) {
                case 1: {
                    bodyBuilder.setMessageProto((MessageProto)payload);
                    break;
                }
                case 2: {
                    bodyBuilder.setMessageGroup((ProtoMessageGroup)payload);
                    break;
                }
                case 3: {
                    bodyBuilder.setUserInfo((ProtoUserInfo)payload);
                    break;
                }
                case 4: {
                    bodyBuilder.setGroupInfo((ProtoGroupInfo)payload);
                    break;
                }
                case 5: {
                    bodyBuilder.setSendText((ProtoSendText)payload);
                    break;
                }
                case 6: {
                    bodyBuilder.setSendImage((ProtoSendImage)payload);
                    break;
                }
                case 7: {
                    bodyBuilder.setSendVoice((ProtoSendVoice)payload);
                    break;
                }
                case 8: {
                    bodyBuilder.setReceipt((ProtoReceipt)payload);
                    break;
                }
                case 9: {
                    bodyBuilder.setRevoke((ProtoRevoke)payload);
                    break;
                }
                case 10: {
                    bodyBuilder.setAck((ProtoAck)payload);
                    break;
                }
                case 11: {
                    bodyBuilder.setTyping((ProtoTyping)payload);
                    break;
                }
                case 12: {
                    bodyBuilder.setSync((ProtoSync)payload);
                    break;
                }
                case 13: {
                    bodyBuilder.setMemberInfo((ProtoMemberInfo)payload);
                    break;
                }
                case 14: {
                    bodyBuilder.setFileInfo((ProtoFileInfo)payload);
                    break;
                }
                case 15: {
                    bodyBuilder.setRoomInfo((ProtoRoomInfo)payload);
                    break;
                }
                case 16: {
                    bodyBuilder.setListInfo((ProtoListInfo)payload);
                    break;
                }
                case 18: {
                    bodyBuilder.setSendCustom((ProtoSendCustom)payload);
                    break;
                }
                case 19: {
                    bodyBuilder.setSendFile((ProtoSendFile)payload);
                    break;
                }
                case 23: {
                    bodyBuilder.setNotice((ProtoNotice)payload);
                    break;
                }
                case 31: {
                    bodyBuilder.setAddFriend((ProtoAddFriend)payload);
                    break;
                }
                case 32: {
                    bodyBuilder.setRemoveFriend((ProtoRemoveFriend)payload);
                    break;
                }
                case 33: {
                    bodyBuilder.setUpdateFriend((ProtoUpdateFriend)payload);
                    break;
                }
                case 34: {
                    bodyBuilder.setSyncFriend((ProtoSyncFriend)payload);
                    break;
                }
                case 35: {
                    bodyBuilder.setBlacklist((ProtoBlacklist)payload);
                    break;
                }
                case 36: {
                    bodyBuilder.setReadState((ProtoReadState)payload);
                    break;
                }
                case 37: {
                    bodyBuilder.setAvatar((ProtoAvatar)payload);
                    break;
                }
                case 38: {
                    bodyBuilder.setSearch((ProtoSearch)payload);
                    break;
                }
                case 39: {
                    bodyBuilder.setLoginReq((ProtoLoginReq)payload);
                    break;
                }
                case 40: {
                    bodyBuilder.setLogoutReq((ProtoLogoutReq)payload);
                    break;
                }
                case 41: {
                    bodyBuilder.setSessionReq((ProtoSessionReq)payload);
                    break;
                }
                case 42: {
                    bodyBuilder.setChatState((ProtoChatState)payload);
                    break;
                }
                case 43: {
                    bodyBuilder.setMessageStatus((ProtoMessageStatus)payload);
                    break;
                }
                case 55: {
                    bodyBuilder.setSettings((ProtoSettings)payload);
                    break;
                }
                case 61: {
                    bodyBuilder.setTypeRef((ProtoType.ProtoTypeRef)payload);
                    break;
                }
                // An unlisted type logs a warning that names it and still sends the head and body,
                // just without a payload.
                default: {
                    LogUtil.warn(ProtoCommand.strings[0], ProtoCommand.strings[1] + type + ProtoCommand.strings[2]);
                    break;
                }
            }
        }
        // The body is set last so it carries the extra block and payload chosen above.
        return packetBuilder.setBody(bodyBuilder.build()).build();
    }

    /**
     * Takes effect on the next toProtobuf; the object must match the current type.
     */
    public final void setPayload(final Object payload) {
        this.payload = payload;
    }

    public final int getType() {
        return this.type;
    }

    public final long getRequestId() {
        return this.requestId;
    }

    public final ProtoExtra getHeader() {
        return this.header;
    }

    public final Object getPayload() {
        return this.payload;
    }

    public final String getContent() {
        return this.content;
    }

    /**
     * Type, version, requestId and content are always printed between label strings, content as
     * "null" when unset; with status -1 and no payload, e.g. a fresh outgoing command with null
     * payload, the status, tag and payload parts are all left out.
     */
    @Override
    public final String toString() {
        return ProtoCommand.strings[6] + this.type + ProtoCommand.strings[3] + this.version + ProtoCommand.strings[9] + this.requestId + ProtoCommand.strings[4] + this.content + ((this.status >= 0) ? (ProtoCommand.strings[5] + this.status) : "") + ((this.status >= 0 && this.tag != null) ? (ProtoCommand.strings[8] + this.tag) : "") + ((this.payload != null) ? (ProtoCommand.strings[7] + this.payload.toString()) : "");
    }

    static {
        // Index 0 is the log tag for both warnings, 1 and 2 wrap the type in toProtobuf's warning,
        // 10 prefixes the parsing warning, and 3 to 9 label the parts of toString.
        strings = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
        };
    }

    // XOR-decodes an obfuscated literal
    private static String decode(final String encoded) {
        // Each char is XORed with a key chosen by its index modulo 5, from a different set of five
        // values than DispatchTask uses, and the result is interned so equal strings share one
        // instance.
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            final int k = index % 5;
            chars[index] ^= (k == 0 ? 47 : k == 1 ? 66 : k == 2 ? 120 : k == 3 ? 103 : 92);
            index++;
        }
        return new String(chars).intern();
    }
}
