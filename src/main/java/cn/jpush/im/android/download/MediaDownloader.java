/*
 * Downloads the media of a message (full image, thumbnail, voice or file) into per-conversation
 * local directories and reports the result. Each public download method first calls
 * prepareLocalFile, which reuses an existing local file and fires the callback at once. Otherwise
 * it builds a DownloadResponseHandler tagged with a request type and hands it to fetchMedia, which
 * picks a URL form from the media ID's storage type and issues an HTTP GET. The handler reports
 * progress, checks the body, saves it, notifies the conversation listener and the callback, and
 * reruns the matching download method on failure. The callback and retry count are fields of the
 * downloader instance, shared by its downloads.
 */
package cn.jpush.im.android.download;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.callback.ProgressUpdateCallback;
import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.executor.ExecutorFactory;
import cn.jpush.im.android.executor.ExecutorPool;
import cn.jpush.im.android.model.Message;
import cn.jpush.im.android.model.MessageListener;
import cn.jpush.im.android.manager.ConversationManager;
import cn.jpush.im.android.utils.BitmapUtils;
import cn.jpush.im.android.utils.CallbackUtil;
import cn.jpush.im.android.utils.PathUtils;
import cn.jpush.im.android.utils.LogUtil;
import cn.jpush.im.android.utils.ProgressCallbacks;
import cn.jpush.im.android.utils.StringUtils;

import com.loopj.android.jpush.http.DataAsyncHttpResponseHandler;
import com.qiniu.android.utils.Crc32;
import com.qiniu.android.utils.Etag;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.apache.http.Header;

/**
 * 下载管理器
 */
public class MediaDownloader {
    /**
     * String tables built once at class load by decode and read by index, as log arguments,
     * URL-building parts, callback arguments and the request-type tags given to each handler.
     */
    private static final String[] STRINGS = decode(new int[]{108, 77, 90, 118, 79},
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
    // 下载回调处理所用的字符串表
    private static final String[] HANDLER_STRINGS = decode(new int[]{7, 17, 43, 37, 101},
            "", "", "", "", "", "", "", "", "");
    // 进度回调所用的字符串表
    private static final String[] PROGRESS_STRINGS = decode(new int[]{30, 87, 8, 77, 63},
            "", "", "");
    /**
     * Static, so one executor serves every instance; fetchMedia runs the GET on it only when the
     * handler's useExecutor flag is set.
     */
    public static final ExecutorService executor= ExecutorFactory.createExecutorService();
    /**
     * Incremented by every retryDownload call on any handler of this instance and compared against
     * 3 there.
     */
    private int retryCount = 0;
    /**
     * Set by each public download method once prepareLocalFile allows a download; read by
     * fetchMedia's error paths and by the handlers.
     */
    private DownloadCompletionCallback callback;

    /**
     * 解码字符串表：每个字符与密钥按位置循环异或
     */
    private static String[] decode(int[] key, String... encoded) {
        // One output slot per input string, in the same order, so table indices stay stable.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                // The key repeats cyclically: with the five-element keys used here, character 7 is
                // XORed with key[2].
                chars[j] = (char) (chars[j] ^ key[j % key.length]);
            }
            // Interning returns the canonical instance, so equal table entries share one String
            // object.
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * 下载所需资源文件
     * @param mediaId   文件的mediaId
     * @param type      消息内容类型
     * @param thumbnail     是否获取缩略图
     * @param width     缩略图大小
     * @param height    缩略图大小
     * @param handler   根据下载文件类型的不同，选用不同的handler处理
     */
	private void fetchMedia(String mediaId, ContentType type, boolean thumbnail, int width, int height,
                            final DownloadResponseHandler handler) {
        final String targetUrl;
        // The storage type is derived from the media ID alone and decides which URL form is built
        // below.
        String storageType = StringUtils.getStorageType(mediaId);

        // No storage type means no URL can be built: the stored callback gets error 871101 and no
        // request is made.
        if (TextUtils.isEmpty(storageType)) {
            LogUtil.warn(STRINGS[12], STRINGS[5]);
            CallbackUtil.doCompleteCallback(callback, 871101, STRINGS[8]);
            return;
        } else if (storageType.equalsIgnoreCase(STRINGS[14])) {
            if (thumbnail) {
                targetUrl = StringUtils.buildUrl(mediaId, new String[]{STRINGS[9], "", "",
                        String.valueOf(width), "", String.valueOf(height)});
            } else {
                targetUrl = StringUtils.buildUrl(mediaId, new String[0]);
            }
        } else if (storageType.equalsIgnoreCase(STRINGS[7])) {
            if (type.equals(ContentType.image)) {
                if (thumbnail) {
                    targetUrl = StringUtils.buildUrl(mediaId,STRINGS[11],STRINGS[10]);
                } else {
                    targetUrl = StringUtils.buildUrl(mediaId,STRINGS[11],null);
                }
            } else if (type.equals(ContentType.voice)) {
                targetUrl = StringUtils.buildUrl(mediaId,STRINGS[6],null);
            } else if (type.equals(ContentType.file)) {
                targetUrl = StringUtils.buildUrl(mediaId,STRINGS[3],null);
            } else {
                targetUrl = "";
            }
        } else if (storageType.equalsIgnoreCase(STRINGS[4])) {
            // This storage kind lets StringUtils form the URL from the thumbnail flag alone, so
            // width and height are not used.
            targetUrl = StringUtils.buildUrl(mediaId, thumbnail);
        } else {
            targetUrl = "";
        }
        LogUtil.info(STRINGS[12], STRINGS[13] + targetUrl);

        // Only a non-empty URL is requested; unknown storage kinds and unsupported content types
        // fall to the else branch.
        if (!StringUtils.isEmpty(targetUrl)) {
            // With useExecutor the GET is wrapped in a Callable and run on the static executor, so
            // this method returns before the request is made.
            if (handler.useExecutor) {
            	 ExecutorPool.execute(new Callable<Void>() {
                     @Override
                     public Void call() throws Exception {
                         CallbackUtil.getHttpClient().get(targetUrl, handler);
                         return null;
                     }
                },executor);
            } else {
                CallbackUtil.getHttpClient().get(targetUrl, handler);
            }
        } else {
            // Same failure report as an empty storage type, so the caller sees 871101 for any URL
            // that could not be built.
            LogUtil.warn(STRINGS[12], STRINGS[15]);
            CallbackUtil.doCompleteCallback(callback, 871101, STRINGS[8]);
            return;
        }
    }

    /**
     * 校验下载数据：crc为0时比较etag，否则比较crc32
     */
    private static boolean isChecksumValid(MediaContent content, byte[] responseBody) {
        // A CRC of 0 means none was recorded, so the body's etag is compared, ignoring case, with
        // the content hash; a null etag fails.
        if (0L == content.getCrc()) {
            String qetag = Etag.data(responseBody);
            return qetag != null && qetag.equalsIgnoreCase(content.getHash());
        }
        // Otherwise the CRC32 of the whole body must equal the stored CRC exactly.
        long crc = Crc32.bytes(responseBody);
        return content.getCrc() == crc;
    }

    /**
     * 准备文件: 检查本地文件是否存在
     * @param type  图片/缩略图/声音/其它信息 从哪个类型获取local path
     * @return true: 需要下载; false: 不需要下载或无法下载
     */
    private static boolean prepareLocalFile(Message msg, DownloadCompletionCallback callback, int type) {
        // A failed precondition check returns false, so the caller stops without storing the
        // callback or downloading.
        if (!CallbackUtil.checkPreconditions(STRINGS[18], callback)) return false;

        // A null message or non-media content is reported as error 871101 and stops the download.
        if (msg == null || !(msg.getContent() instanceof MediaContent)) {
            LogUtil.warn(STRINGS[12], STRINGS[17]);
            CallbackUtil.doCompleteCallback(callback, 871101, STRINGS[8]);
            return false;
        }

        MediaContent content = (MediaContent) msg.getContent();
        String mediaId = content.getMediaID();

        String localFilePath = null;
        // Type codes are 1 image, 2 thumbnail, 3 voice and 6 file; any other code leaves the path
        // null, so no cached file is found and a download proceeds.
        switch (type) {
            case 1:         //图片
                localFilePath = PathUtils.getImageDir(msg.getTargetType(), msg.getTargetID(),
                        msg.getTargetAppKey()) + File.separator + StringUtils.getFileName(mediaId);
                break;
            case 2:         //缩略图
                localFilePath = PathUtils.getThumbnailDir(msg.getTargetType(), msg.getTargetID(),
                        msg.getTargetAppKey()) + File.separator + StringUtils.getFileName(mediaId);
                break;
            case 3:         //声音
                localFilePath = PathUtils.getVoiceDir(msg.getTargetType(), msg.getTargetID(),
                        msg.getTargetAppKey()) + File.separator + StringUtils.getFileName(mediaId);
                break;
            case 6:         // 文件
                localFilePath = PathUtils.getFileDir(msg.getTargetType(), msg.getTargetID(),
                        msg.getTargetAppKey()) + File.separator + StringUtils.getFileName(mediaId);
                break;
            default:
                break;
        }

        // 如果文件已经存在，就更新消息内容并回调，不再下载
        if (localFilePath != null && new File(localFilePath).exists()) {
            // The ImageContent cast relies on type 2 being passed only by downloadThumbnail, whose
            // content is an image.
            if (2 == type) {          // 缩略图只有image content才有
                ((ImageContent) content).setLocalThumbnailPath(localFilePath);
            } else {
                content.setLocalPath(localFilePath);
            }

            notifyContentUpdated(msg, content);

            // notifyStatus only reaches listeners for received messages, so a cached file for a
            // sent message triggers just the content update.
            notifyStatus(msg, MessageStatus.receive_success);

            CallbackUtil.dispatchCallback(true, callback, 0,
                    STRINGS[16], new Object[] {new File(localFilePath)});
            return false;
        }

        return true;            // 表示需要下载
    }

    /**
     * 通知消息内容更新
     */
    private static boolean notifyContentUpdated(Message msg, MessageContent content) {
        // The listener is found by the message's target type, ID and app key; with none registered
        // the update is dropped silently.
        MessageListener listener = ConversationManager.getInstance()
                .findListener(msg.getTargetType(), msg.getTargetID(), msg.getTargetAppKey());
        if (listener != null) {
            listener.onContentUpdated(msg, content);
        }
        // Always true; the shown callers ignore the result.
        return true;
    }

    /**
     * 通知消息状态更新，仅针对接收方向的消息
     */
    private static boolean notifyStatus(Message msg, MessageStatus status) {
        // Messages in any direction other than receive get no status update at all.
        if(msg.getDirect() == MessageDirect.receive) {
        	MessageListener listener = ConversationManager.getInstance()
                    .findListener(msg.getTargetType(), msg.getTargetID(), msg.getTargetAppKey());
            if (listener != null) {
                listener.onStatusUpdated(msg, status);
            }
        }
        return true;
    }

    /**
     * One handler per request, holding the message, the request-type tag that retryDownload uses
     * to choose what to rerun, and its own progress state.
     */
    final class DownloadResponseHandler extends DataAsyncHttpResponseHandler {
        private Message message;
        private String requestType;
        /**
         * Only raised, and only inside the progress task, so reported progress never goes down.
         */
        private double lastProgress = 0;            // 上一次更新的进度
        /**
         * Summed across chunks, because onProgressData receives one chunk at a time.
         */
        private int downloadedBytes = 0;            // 已下载的字节数
        boolean useExecutor;

        public DownloadResponseHandler(Message msg, String type) {
            this.message = msg;
            this.requestType = type;
        }

        @Override
        public void onProgressData(byte[] bytes, int contentLength) {
            downloadedBytes += bytes.length;
            // Fraction of the total: three 4096-byte chunks of a 16384-byte body give 12288 /
            // 16384 = 0.75. The division is in double, so a zero contentLength gives Infinity or
            // NaN rather than an exception.
            double progress = (double) downloadedBytes / contentLength;

            // The progress callback is looked up again for every chunk by target ID, app key and
            // message ID; when none is registered, progress is simply not reported.
            final ProgressUpdateCallback progressCallback = ProgressCallbacks.getProgressCallback(message.getTargetID(),
                    message.getTargetAppKey(), message.getId());

            if (progressCallback != null) {
                // 根据回调设置选择在UI线程还是工作线程执行
                final Executor executor = progressCallback.isRunInUIThread() ? ExecutorPool.UI_EXECUTOR : ExecutorPool.WORKER_EXECUTOR;
                // Copied into a final local so the anonymous Callable can capture it.
                final double finalProgress = progress;

                ExecutorPool.execute(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        try {
                            // Checked inside the task rather than before scheduling, so values
                            // that arrive late or repeat are dropped and only increasing progress
                            // reaches the callback.
                            if (lastProgress < finalProgress) {
                                CallbackUtil.dispatchCallback(true, progressCallback, 0,
                                        PROGRESS_STRINGS[1], new Object[]{finalProgress});
                                lastProgress = finalProgress;
                            }
                        } catch (Throwable tr) {
                            // Errors thrown by the progress callback are logged here and never
                            // reach the HTTP handler.
                            LogUtil.error(PROGRESS_STRINGS[0], PROGRESS_STRINGS[2], tr);
                        }
                        return null;
                    }
                }, executor);
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            MediaContent content = (MediaContent) message.getContent();

            // Bodies for the two request types that retryDownload maps to downloadThumbnail and
            // downloadVoice skip the check; for other types a checksum mismatch saves nothing and
            // goes straight to a retry.
            if (!requestType.equals(HANDLER_STRINGS[2]) &&
                !requestType.equals(HANDLER_STRINGS[5]) && !isChecksumValid(content, responseBody)) {
                LogUtil.info(HANDLER_STRINGS[1], HANDLER_STRINGS[4]);
                retryDownload(requestType);            // 文件下载crc错误
                return;
            }

            File file = null;
            switch (message.getContentType()) {
                case image:
                    ImageContent imageContent = (ImageContent) content;
                    // For image content this tag, the one retried as downloadImage, saves into the
                    // image directory; any other tag is treated as a thumbnail.
                    if (requestType.equals(HANDLER_STRINGS[3])) {
                        String path = PathUtils.getImageDir(message.getTargetType(), message.getTargetID(),
                                message.getTargetAppKey());
                        file = PathUtils.saveFile(responseBody, path, StringUtils.getFileName(content.getMediaID()));
                        imageContent.setLocalPath(file.getAbsolutePath());
                    } else {
                        String path = PathUtils.getThumbnailDir(message.getTargetType(), message.getTargetID(),
                                message.getTargetAppKey());
                        file = PathUtils.saveFile(responseBody, path, StringUtils.getFileName(content.getMediaID()));
                        imageContent.setLocalThumbnailPath(file.getAbsolutePath());
                    }
                    break;
                case voice:
                    String path = PathUtils.getVoiceDir(message.getTargetType(), message.getTargetID(),
                            message.getTargetAppKey());
                    file = PathUtils.saveFile(responseBody, path, StringUtils.getFileName(content.getMediaID()));
                    content.setLocalPath(file.getAbsolutePath());
                    break;
                // Reuses the path variable declared in the voice case, which is legal because all
                // cases share the switch's scope.
                case file:
                    path = PathUtils.getFileDir(message.getTargetType(), message.getTargetID(),
                            message.getTargetAppKey());
                    file = PathUtils.saveFile(responseBody, path, StringUtils.getFileName(content.getMediaID()));
                    content.setLocalPath(file.getAbsolutePath());
                    break;
                // Other content types save nothing, so file stays null and the callback receives
                // null.
                default:
                    break;
            }

            // Status is sent before the content update, the reverse of the order used for cached
            // files in prepareLocalFile.
            notifyStatus(message, MessageStatus.receive_success);       // 发送消息接收成功通知

            notifyContentUpdated(message, content);

            // The handler's useExecutor flag also chooses how completion is delivered:
            // dispatchCallback with an argument array, or doCompleteCallback.
            if (useExecutor) {
                CallbackUtil.dispatchCallback(true, callback, 0, HANDLER_STRINGS[0], new Object[] {file});
            } else {
                CallbackUtil.doCompleteCallback(callback, 0, HANDLER_STRINGS[0], file);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                              Throwable error) {
            // Any HTTP failure, whatever its status code, is logged and handed to the same retry
            // path as a checksum mismatch.
            LogUtil.warn(HANDLER_STRINGS[1], HANDLER_STRINGS[8] + statusCode);
            retryDownload(requestType);
        }

        private void retryDownload(String requestType) {
            retryCount++;
            // The wait doubles on each attempt: 2^1*1000 = 2000 ms, then 4000 ms, then 8000 ms. A
            // fourth failure marks the message receive_fail and reports 871404. The sleep blocks
            // the thread that delivered the response.
            if (retryCount <= 3) {        // 最多重试3次，等待时间按指数增长
                try {
                    Thread.sleep((long) (Math.pow(2, retryCount) * 1000));
                } catch (InterruptedException e) {
                    // An interrupt only prints the trace and the retry starts at once; the
                    // interrupt status is not restored.
                    e.printStackTrace();
                }

                // The rerun goes back through the public method, so prepareLocalFile runs again
                // and a new handler starts progress from zero.
                if (requestType.equals(HANDLER_STRINGS[3])) {
                    MediaDownloader.this.downloadImage(message, callback, useExecutor);
                } else if (requestType.equals(HANDLER_STRINGS[2])) {
                    MediaDownloader.this.downloadThumbnail(message, callback, useExecutor);
                } else if (requestType.equals(HANDLER_STRINGS[5])) {
                    MediaDownloader.this.downloadVoice(message, callback, useExecutor);
                } else if (requestType.equals(HANDLER_STRINGS[6])) {
                    MediaDownloader.this.downloadFile(message, callback, useExecutor);
                }
            } else {
                notifyStatus(message, MessageStatus.receive_fail);
                CallbackUtil.doCompleteCallback(callback, 871404,
                        HANDLER_STRINGS[7]);
            }
        }
    }

    public final void downloadThumbnail(Message msg, DownloadCompletionCallback callback,
                                        boolean useExecutor) {
        // Thumbnails use local-file type 2; the callback is stored only after that check allows a
        // download.
        if (!prepareLocalFile(msg, callback, 2)) return;
        this.callback = callback;

        ImageContent content = (ImageContent) msg.getContent();
        String mediaId = content.getMediaID();

        // The options are filled from the content's recorded size instead of decoding a bitmap, so
        // the sample size is computed before any data exists.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = content.getWidth();
        options.outHeight = content.getHeight();
        int sampleSize = BitmapUtils.calculateInSampleSize(options, 150);
        // Requested dimensions are the original divided by the sample size: 1200x800 with a sample
        // size of 4 asks for 300x200.
        int outWidth = options.outWidth / sampleSize;
        int outHeight = options.outHeight / sampleSize;

        DownloadResponseHandler handler = new DownloadResponseHandler(msg, STRINGS[20]);
        handler.useExecutor = useExecutor;
        // The thumbnail flag makes fetchMedia build a thumbnail URL, which for one storage kind
        // carries these dimensions.
        fetchMedia(mediaId, msg.getContentType(), true, outWidth, outHeight, handler);
    }

    public final void downloadImage(Message msg, DownloadCompletionCallback callback, boolean useExecutor) {
        if (!prepareLocalFile(msg, callback, 1)) return;
        this.callback = callback;

        ImageContent content = (ImageContent) msg.getContent();
        String mediaId = content.getMediaID();

        DownloadResponseHandler handler = new DownloadResponseHandler(msg, STRINGS[19]);
        handler.useExecutor = useExecutor;
        // Width and height of 0 are harmless, since fetchMedia reads them only when the thumbnail
        // flag is true.
        fetchMedia(mediaId, msg.getContentType(), false, 0, 0, handler);
    }

    public final void downloadVoice(Message msg, DownloadCompletionCallback callback, boolean useExecutor) {
        if (!prepareLocalFile(msg, callback, 3)) return;
        this.callback = callback;

        VoiceContent content = (VoiceContent) msg.getContent();
        // The suffix is added only to the ID used for the URL; prepareLocalFile and onSuccess name
        // the local file from the plain media ID.
        String mediaId = content.getMediaID() + STRINGS[0];

        DownloadResponseHandler handler = new DownloadResponseHandler(msg, STRINGS[1]);
        handler.useExecutor = useExecutor;
        fetchMedia(mediaId, msg.getContentType(), false, 0, 0, handler);
    }

    public final void downloadFile(Message msg, DownloadCompletionCallback callback, boolean useExecutor) {
        // Files use local-file type 6 and, like images, are sent the plain media ID.
        if (!prepareLocalFile(msg, callback, 6)) return;
        this.callback = callback;

        FileContent content = (FileContent) msg.getContent();
        String mediaId = content.getMediaID();

        DownloadResponseHandler handler = new DownloadResponseHandler(msg, STRINGS[2]);
        handler.useExecutor = useExecutor;
        fetchMedia(mediaId, msg.getContentType(), false, 0, 0, handler);
    }
}
