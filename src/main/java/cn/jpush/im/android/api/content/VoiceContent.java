/*
 * Media content for a voice message, with only the fields that MediaContent holds.
 */
package cn.jpush.im.android.api.content;

public class VoiceContent extends MediaContent {

    public VoiceContent(String mediaID, long crc, String hash) {
        super(mediaID, crc, hash);
    }
}
