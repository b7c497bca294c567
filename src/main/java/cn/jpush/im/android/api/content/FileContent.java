/*
 * Media content for a file message, with only the media id, CRC and hash that MediaContent holds.
 */
package cn.jpush.im.android.api.content;

public class FileContent extends MediaContent {

    public FileContent(String mediaID, long crc, String hash) {
        super(mediaID, crc, hash);
    }
}
