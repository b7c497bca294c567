/*
 * Checks how MediaDownloader handles image, voice and file content for a received message in
 * conversation single/bob/key. Results are reported through a DownloadCompletionCallback and
 * through a registered MessageListener. Before each test the client is initialised, the user id is
 * set to 1, and a listener is registered that records every content and status update in heard, in
 * order. Cache hits are simulated by creating files in the directories PathUtils computes. The
 * last test drives DownloadResponseHandler directly with failure, progress and success events.
 */
package cn.jpush.im.android.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.jpush.im.android.IMConfigs;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.callback.ProgressUpdateCallback;
import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.manager.ConversationManager;
import cn.jpush.im.android.model.Message;
import cn.jpush.im.android.model.MessageListener;
import cn.jpush.im.android.utils.PathUtils;
import cn.jpush.im.android.utils.ProgressCallbacks;

import com.qiniu.android.utils.Crc32;

import org.apache.http.Header;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaDownloaderTest {
    /**
     * JUnit creates a new instance for each test, so heard and completion start empty every time.
     */
    private final MediaDownloader downloader = new MediaDownloader();
    private final List<Object> heard = new ArrayList<Object>();
    private final Completion completion = new Completion();

    /**
     * Keeps only the last code and file and discards the message. code stays null until onComplete
     * runs, which lets a test tell that no call happened.
     */
    static class Completion extends DownloadCompletionCallback {
        Integer code;
        File file;

        @Override
        public void onComplete(int code, String message, File file) {
            this.code = code;
            this.file = file;
        }
    }

    @Before
    public void setUp() {
        JMessageClient.init(RuntimeEnvironment.getApplication());
        IMConfigs.setUserId(1L);
        // Registered for the same target that message() uses, so updates for those messages land
        // here. Content and status events share one list, so the test can assert their relative
        // order.
        ConversationManager.getInstance().registerListener("single", "bob", "key", new MessageListener() {
            @Override
            public void onContentUpdated(Message message, MessageContent content) {
                heard.add(content);
            }

            @Override
            public void onStatusUpdated(Message message, MessageStatus status) {
                heard.add(status);
            }
        });
    }

    private static Message message(MessageContent content, ContentType type) {
        // Message id 7 matches the id under which the progress listener is registered in the last
        // test.
        return new Message(7, "single", "bob", "key", MessageDirect.receive, type, content);
    }

    /**
     * Creates an empty file at the path where the downloader looks for a cached copy. An empty
     * file is enough to count as cached here.
     */
    private static File cache(String dir, String name) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void cachedImageAndVoiceAreFoundWithoutDownload() throws Exception {
        ImageContent image = new ImageContent("store/image/a.jpg", 0L, null, 100, 100);
        File imageFile = cache(PathUtils.getImageDir("single", "bob", "key"), "a.jpg");
        downloader.downloadImage(message(image, ContentType.image), completion, false);
        // Idling the main looper runs the callbacks posted to the UI executor before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(0), completion.code);
        assertEquals(imageFile, completion.file);
        assertEquals(imageFile.getPath(), image.getLocalPath());
        // On a cache hit the content update is heard before the receive_success status.
        assertEquals(Arrays.<Object>asList(image, MessageStatus.receive_success), heard);

        VoiceContent voice = new VoiceContent("store/voice/b.amr", 0L, null);
        File voiceFile = cache(PathUtils.getVoiceDir("single", "bob", "key"), "b.amr");
        Completion voiceCompletion = new Completion();
        downloader.downloadVoice(message(voice, ContentType.voice), voiceCompletion, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(voiceFile, voiceCompletion.file);
        assertEquals(voiceFile.getPath(), voice.getLocalPath());
    }

    @Test
    public void mediaNotCachedFindsNoUrl() {
        downloader.downloadFile(message(new FileContent("store/file/c.txt", 0L, null), ContentType.file), completion, false);
        // With no cached file the download fails with 871101. The code is read without idling the
        // looper, so it was reported on the calling thread.
        assertEquals(Integer.valueOf(871101), completion.code);
    }

    @Test
    public void badInputAndMissingLoginAreRefused() {
        // A null message and content that is not media are both refused with 871101.
        downloader.downloadImage(null, completion, false);
        assertEquals(Integer.valueOf(871101), completion.code);
        Completion notMedia = new Completion();
        downloader.downloadVoice(message(new MessageContent() {
        }, ContentType.voice), notMedia, false);
        assertEquals(Integer.valueOf(871101), notMedia.code);

        // After logout the request is refused with 871300, the code
        // CallbackUtil.checkPreconditions reports.
        JMessageClient.logout();
        Completion loggedOut = new Completion();
        downloader.downloadImage(message(new ImageContent("store/image/a.jpg", 0L, null, 1, 1), ContentType.image),
                loggedOut, false);
        assertEquals(Integer.valueOf(871300), loggedOut.code);
    }

    @Test
    public void responseIsRetriedOnFailureThenSavedWithProgress() throws Exception {
        byte[] body = {1, 2, 3, 4};
        // The second argument is the CRC32 of body, so the bytes delivered in onSuccess match the
        // checksum stored in the content.
        ImageContent image = new ImageContent("store/image/d.jpg", Crc32.bytes(body), null, 100, 100);
        Message msg = message(image, ContentType.image);
        final List<Double> progress = new ArrayList<Double>();
        ProgressCallbacks.register("bob", "key", 7, new ProgressUpdateCallback() {
            @Override
            public void onProgressUpdate(double percent) {
                progress.add(percent);
            }
        });
        downloader.downloadImage(msg, completion, false);
        MediaDownloader.DownloadResponseHandler handler = downloader.new DownloadResponseHandler(msg, "");

        // Clears the code left by the download start, so the next assertion sees only the
        // handler's failure report.
        completion.code = null;
        // A failure with status 500 and no body or error reports 871101 to the completion
        // callback.
        handler.onFailure(500, new Header[0], null, null);
        assertEquals(Integer.valueOf(871101), completion.code);

        // Two 2-byte chunks of a 4-byte total give 2/4 = 0.5 and then 4/4 = 1.0. The values reach
        // the listener once the main looper idles.
        handler.onProgressData(new byte[]{1, 2}, 4);
        handler.onProgressData(new byte[]{3, 4}, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(0.5, 1.0), progress);

        // Success writes the body to the image directory under the media id's file name d.jpg and
        // records the absolute path on the content.
        handler.onSuccess(200, new Header[0], body);
        assertEquals(Integer.valueOf(0), completion.code);
        assertEquals(new File(PathUtils.getImageDir("single", "bob", "key"), "d.jpg"), completion.file);
        assertArrayEquals(body, Files.readAllBytes(completion.file.toPath()));
        assertEquals(completion.file.getAbsolutePath(), image.getLocalPath());
        // Here the status update comes before the content update, the reverse of the cache-hit
        // order.
        assertEquals(Arrays.<Object>asList(MessageStatus.receive_success, image), heard);

        // A handler built with kind thumbnail saves into the thumbnail directory and sets the
        // local thumbnail path instead.
        downloader.new DownloadResponseHandler(msg, "thumbnail").onSuccess(200, new Header[0], body);
        assertEquals(new File(PathUtils.getThumbnailDir("single", "bob", "key"), "d.jpg").getAbsolutePath(),
                image.getLocalThumbnailPath());
    }
}
