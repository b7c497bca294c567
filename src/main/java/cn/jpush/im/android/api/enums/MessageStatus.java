/*
 * The two outcomes recorded for receiving a message.
 */
package cn.jpush.im.android.api.enums;

public enum MessageStatus {
    receive_success, receive_fail
}
