/*
 * The media kinds a Message can carry: image, voice and file.
 */
package cn.jpush.im.android.api.enums;

public enum ContentType {
    image, voice, file
}
