/*
 * Base for media payloads: the remote media id, CRC and hash are fixed at construction, while the
 * local file path is filled in later.
 */
package cn.jpush.im.android.api.content;

public abstract class MediaContent extends MessageContent {
    private final String mediaID;
    private final long crc;
    private final String hash;
    /**
     * Starts as null until a local copy is known.
     */
    private String localPath;

    protected MediaContent(String mediaID, long crc, String hash) {
        this.mediaID = mediaID;
        this.crc = crc;
        this.hash = hash;
    }

    public String getMediaID() {
        return mediaID;
    }

    public long getCrc() {
        return crc;
    }

    public String getHash() {
        return hash;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
