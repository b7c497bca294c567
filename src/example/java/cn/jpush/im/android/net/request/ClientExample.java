/*
 * Drives the library end to end under Robolectric against an in-process IMServerStub that is
 * seeded with three users, a blacklist for user 1 and one group. IMConfigs is then pointed at the
 * stub's URL with user 1 stored. The test round-trips a command through its protobuf bytes and
 * feeds two responses to a registered EchoTask. It pushes contact sync batches through
 * ContactListSyncHelper and reads the users and group_info tables back, then asks MediaDownloader
 * for a cached image and an uncached file. Results are printed, not asserted. Callbacks posted to
 * the main looper run when idle() drains it, so steps that expect callbacks are followed by
 * idle().
 */
package cn.jpush.im.android.net.request;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import cn.jpush.im.android.IMConfigs;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.download.MediaDownloader;
import cn.jpush.im.android.helpers.TaskRegistry;
import cn.jpush.im.android.helpers.sync.ContactListSyncHelper;
import cn.jpush.im.android.model.Message;
import cn.jpush.im.android.net.protocol.packet.ProtoBody;
import cn.jpush.im.android.net.protocol.packet.ProtoExtra;
import cn.jpush.im.android.net.protocol.packet.ProtoHeader;
import cn.jpush.im.android.net.protocol.packet.ProtoPacket;
import cn.jpush.im.android.net.protocol.user.ProtoMemberInfo;
import cn.jpush.im.android.storage.DatabaseHelper;
import cn.jpush.im.android.utils.PathUtils;
import cn.jpush.im.api.BasicCallback;

import com.google.protobuf.ByteString;

import imserver.IMServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * A caller's part, run under Robolectric: mvn -B test -Dtest=ClientExample
 */
@RunWith(RobolectricTestRunner.class)
public class ClientExample {

    /**
     * Minimal DispatchTask for watching dispatch: it builds commands of type 3 and prints whatever
     * reaches its response and error hooks.
     */
    static class EchoTask extends DispatchTask {

        EchoTask(long taskId) {
            // Sets the inherited id, the same id under which the test registers the task in
            // TaskRegistry.tasks.
            this.taskId = taskId;
        }

        @Override
        public void onStart() {
        }

        @Override
        ProtoCommand buildCommand(long sessionId, String content) {
            // The trailing null leaves the command without a member entry, unlike the
            // four-argument call used for the decode check.
            return new ProtoCommand(3, sessionId, content, null);
        }

        @Override
        public void onResponse(ProtoCommand command) {
            print("response", "type " + command.getType() + ", code " + command.getHeader().getCode());
        }

        @Override
        public void onError(String reason) {
            // Prints whether a user is still stored, because getMyInfo returns null once the
            // stored user id is 0.
            print("forced logout", "logged in: " + (JMessageClient.getMyInfo() != null));
        }
    }

    private static void print(String what, Object result) {
        System.out.println("example: " + what + ": " + result);
    }

    /**
     * Wraps a label in a BasicCallback that prints only the response code and drops the message.
     */
    private static BasicCallback printing(final String what) {
        return new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                print(what, "code " + responseCode);
            }
        };
    }

    private static DownloadCompletionCallback printingDownload(final String what) {
        return new DownloadCompletionCallback() {
            @Override
            public void onComplete(int responseCode, String responseMessage, File file) {
                // The file may be null, because DownloadCompletionCallback passes null when no
                // result value is given.
                print(what, "code " + responseCode + ", file " + file);
            }
        };
    }

    /**
     * The extra is stored as UTF-8 bytes and ids are added in argument order, so entry(2, 101, 2,
     * "", 11L) carries the single id 11.
     */
    private static ProtoMemberInfo entry(long sequence, int listType, int entryType, String extra, Long... ids) {
        return ProtoMemberInfo.newBuilder().setSequence(sequence).setListType(listType).setEntryType(entryType)
                .setExtra(ByteString.copyFromUtf8(extra)).addAllIds(Arrays.asList(ids)).build();
    }

    /**
     * Builds a packet with header type 3 and the given code in the body extra, then serializes it,
     * so the command comes from the byte-parsing constructor.
     */
    private static ProtoCommand response(int code) throws Exception {
        return new ProtoCommand(ProtoPacket.newBuilder().setHead(ProtoHeader.newBuilder().setType(3))
                .setBody(ProtoBody.newBuilder().setExtra(ProtoExtra.newBuilder().setCode(code))).build().toByteArray());
    }

    private static void idle() {
        // Runs every task queued on the Robolectric main looper, including callbacks posted
        // through ExecutorPool.UI_EXECUTOR.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printUsers() {
        // note_name prints as null for users whose note was never set.
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(
                "SELECT uid, username, note_name, is_friend, is_blocked FROM users ORDER BY uid", new String[0]);
        while (cursor.moveToNext()) {
            print("user " + cursor.getLong(0), cursor.getString(1) + ", note name " + cursor.getString(2)
                    + ", friend " + cursor.getInt(3) + ", blocked " + cursor.getInt(4));
        }
        cursor.close();
    }

    @Test
    public void run() throws Exception {
        // Must come first: IMConfigs and DatabaseHelper both read the context that init stores.
        JMessageClient.init(RuntimeEnvironment.getApplication());
        IMServerStub server = new IMServerStub();
        server.addUser(10L, "alice");
        server.addUser(11L, "bob");
        server.addUser(12L, "carol");
        server.setList(1L, "blacklist", 11L, 12L);
        server.addGroup(1L, 20L, "team");
        // Set before any task runs, because ServerTask builds its request paths from the stored
        // user id.
        IMConfigs.setServerUrl(server.getUrl());
        IMConfigs.setUserId(1L);

        ProtoMemberInfo member = entry(1, 101, 1, "", 10L);
        // Encodes a command to bytes, decodes the bytes again and prints the decoded form.
        print("decoded", new ProtoCommand(new ProtoCommand(13, 1L, "hello", member).toProtobuf().toByteArray()));

        EchoTask task = new EchoTask(1L);
        TaskRegistry.tasks.put(1L, task);
        print("request", task.createRequest("ping").getCommand());
        // The two responses differ only in their code, 0 and then 800013, so the output shows how
        // each one is handled.
        task.dispatchResponse(response(0));
        task.dispatchResponse(response(800013));
        // Stores user 1 again, so the sync steps run with that id whatever the response handling
        // changed.
        IMConfigs.setUserId(1L);

        ContactListSyncHelper helper = new ContactListSyncHelper();
        // One helper gets two entries with list type 101: sequence 1 lists users 10 and 11 with
        // entry type 1, and sequence 2 lists user 11 with entry type 2.
        helper.onSyncResult(null, Arrays.asList(entry(1, 101, 1, "", 10L, 11L), entry(2, 101, 2, "", 11L)), false,
                printing("blacklist batch"));
        // A separate helper gets an entry with list type 100 whose extra holds a JSON note name
        // for user 10.
        new ContactListSyncHelper().onSyncResult(null,
                Collections.singletonList(entry(3, 100, 7, "{\"noteName\":\"Al\"}", 10L)), false, printing("friend batch"));
        idle();
        printUsers();
        // The first helper again, now with the error flag, last entry "ab" and no members, so
        // applyResult receives a count of 0.
        helper.onSyncResult("ab", Collections.<ProtoMemberInfo>emptyList(), true, printing("blacklist recovery"));
        new ContactListSyncHelper().onSyncResult(null, Collections.singletonList(entry(4, 103, 1, "", 20L)), false,
                printing("blocked group batch"));
        // Gives work on worker threads time to finish before the main looper is drained and the
        // tables are read.
        Thread.sleep(2000);
        idle();
        printUsers();
        Cursor groups = DatabaseHelper.getDatabase().rawQuery("SELECT gid, name FROM group_info", new String[0]);
        while (groups.moveToNext()) {
            print("group " + groups.getLong(0), groups.getString(1));
        }
        groups.close();

        ImageContent image = new ImageContent("store/image/a.jpg", 0L, null, 100, 100);
        File cached = new File(PathUtils.getImageDir("single", "bob", "key"), "a.jpg");
        cached.getParentFile().mkdirs();
        // An empty file at bob's image path gives the image download a local copy to find.
        cached.createNewFile();
        MediaDownloader downloader = new MediaDownloader();
        downloader.downloadImage(new Message(1, "single", "bob", "key", MessageDirect.receive, ContentType.image, image),
                printingDownload("cached image"), false);
        idle();
        downloader.downloadFile(new Message(2, "single", "bob", "key", MessageDirect.receive, ContentType.file,
                new FileContent("store/file/b.txt", 0L, null)), printingDownload("file not cached"), false);
        // Stops the stub after both download requests have been issued.
        server.stop();
    }
}
