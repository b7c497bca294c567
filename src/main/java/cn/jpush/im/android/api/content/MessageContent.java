/*
 * Empty base type for all message payloads, so Message can hold any kind of content.
 */
package cn.jpush.im.android.api.content;

public abstract class MessageContent {
}
