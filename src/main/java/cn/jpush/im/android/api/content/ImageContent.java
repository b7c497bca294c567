/*
 * Image message content: fixed pixel width and height on top of the MediaContent fields, plus a
 * thumbnail path that can be set later.
 */
package cn.jpush.im.android.api.content;

public class ImageContent extends MediaContent {
    private final int width;
    private final int height;
    /**
     * Mutable, unlike the size fields, so a thumbnail path can be attached after construction.
     */
    private String localThumbnailPath;

    public ImageContent(String mediaID, long crc, String hash, int width, int height) {
        super(mediaID, crc, hash);
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getLocalThumbnailPath() {
        return localThumbnailPath;
    }

    public void setLocalThumbnailPath(String localThumbnailPath) {
        this.localThumbnailPath = localThumbnailPath;
    }
}
