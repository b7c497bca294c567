/*
 * Feeds batches of ProtoMemberInfo entries to ContactListSyncHelper.onSyncResult. Afterwards it
 * checks the users table, the group_info table, the last stored sequence and the global no-disturb
 * setting. An IMServerStub started for each test serves users 10 alice, 11 bob and 12 carol and
 * group 20 named team. Its URL becomes the server URL, so lookups of unknown ids reach the stub.
 * Result records the code and call count and polls the main looper, because delivery can happen
 * after other threads finish.
 */
package cn.jpush.im.android.helpers.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import cn.jpush.im.android.IMConfigs;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.net.protocol.user.ProtoMemberInfo;
import cn.jpush.im.android.storage.DatabaseHelper;
import cn.jpush.im.android.storage.SyncEventManager;
import cn.jpush.im.api.BasicCallback;

import com.google.protobuf.ByteString;

import imserver.IMServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ContactListSyncHelperTest {
    /**
     * Columns 0 to 3 are is_friend, is_blocked, nickname and note_name, which value() reads by
     * index.
     */
    private static final String USER = "SELECT is_friend, is_blocked, nickname, note_name FROM users WHERE uid=?";
    private final ContactListSyncHelper helper = new ContactListSyncHelper();
    private final Result result = new Result();
    private IMServerStub server;

    static class Result extends BasicCallback {
        Integer code;
        int calls;

        @Override
        public void gotResult(int code, String message) {
            this.code = code;
            calls++;
        }

        /**
         * Polls up to 250 times with 20 ms sleeps, about 5 seconds. If no result arrives, code is
         * null, unboxing it throws NullPointerException, and the test fails.
         */
        int await() throws InterruptedException {
            for (int i = 0; i < 250 && code == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            return code;
        }
    }

    @Before
    public void setUp() throws Exception {
        JMessageClient.init(RuntimeEnvironment.getApplication());
        IMConfigs.setUserId(1L);
        server = new IMServerStub();
        server.addUser(10L, "alice");
        server.addUser(11L, "bob");
        server.addUser(12L, "carol");
        // Group 20 named team is what the group tests later expect to find in group_info.
        server.addGroup(1L, 20L, "team");
        IMConfigs.setServerUrl(server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds one sync entry. extra is UTF-8 JSON or empty, and ids are the users or groups the
     * entry applies to.
     */
    private static ProtoMemberInfo entry(long sequence, int listType, int entryType, String extra, Long... ids) {
        return ProtoMemberInfo.newBuilder().setSequence(sequence).setListType(listType).setEntryType(entryType)
                .setExtra(ByteString.copyFromUtf8(extra)).addAllIds(Arrays.asList(ids)).build();
    }

    /**
     * Returns the column as a string for the first row matching the id, or null when there is no
     * row. The cursor is closed on both paths.
     */
    private static String value(String sql, long id, int column) {
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, new String[]{String.valueOf(id)});
        try {
            return cursor.moveToFirst() ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void blacklistBatchIsAppliedInSequenceOrderAndStored() throws Exception {
        // The entries are passed out of order. Sequence 1 (type 1, ids 10 and 11) must apply
        // before sequence 2 (type 2, id 11), leaving 10 blocked and 11 not blocked, and the last
        // stored sequence is 2.
        helper.onSyncResult(null, Arrays.asList(entry(2, 101, 2, "", 11L), entry(1, 101, 1, "", 10L, 11L)), false, result);

        assertEquals(0, result.await());
        assertEquals("1", value(USER, 10L, 1));
        assertEquals("0", value(USER, 11L, 1));
        assertEquals(2L, SyncEventManager.getInstance().getLastSequence(0L));
    }

    @Test
    public void friendEntriesStoreNicknameAndNoteName() throws Exception {
        // Bob is stored as a friend beforehand so that entry type 6 has a flag to clear.
        DatabaseHelper.getDatabase().execSQL("INSERT INTO users (uid, username, is_friend) VALUES (?, ?, ?)",
                new Object[]{11L, "bob", 1});

        // Sequence 1 adds carol as a friend with nickname c and note name cc, sequence 2 sets
        // alice's nickname to a, and sequence 3 clears bob's friend flag.
        helper.onSyncResult(null, Arrays.asList(entry(1, 100, 7, "{\"nickname\":\"c\",\"noteName\":\"cc\"}", 12L),
                entry(2, 100, 5, "{\"nickname\":\"a\"}", 10L), entry(3, 100, 6, "", 11L)), false, result);

        assertEquals(0, result.await());
        assertEquals(Arrays.asList("1", "c", "cc"), Arrays.asList(value(USER, 12L, 0), value(USER, 12L, 2), value(USER, 12L, 3)));
        assertEquals("a", value(USER, 10L, 2));
        assertEquals("0", value(USER, 11L, 0));
    }

    @Test
    public void blockedGroupIsFetchedAndStoredThoughItsValuesAreRefused() throws Exception {
        // List type 103 with group id 20. The group's name comes from the server stub and ends up
        // in group_info.
        helper.onSyncResult(null, Collections.singletonList(entry(1, 103, 1, "", 20L)), false, result);

        assertEquals(0, result.await());
        assertEquals("team", value("SELECT name FROM group_info WHERE gid=?", 20L, 0));
    }

    @Test
    public void batchWithUserAndGroupIdsReportsOnce() throws Exception {
        // One batch mixes a user entry (id 10) and a group entry (type 33, id 20), yet the
        // callback must fire only once.
        helper.onSyncResult(null, Arrays.asList(entry(1, 102, 1, "", 10L), entry(2, 102, 33, "", 20L)), false, result);

        assertEquals(0, result.await());
        // Keeps idling for about half a second after the first result, so any second callback is
        // counted before calls is checked.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("team", value("SELECT name FROM group_info WHERE gid=?", 20L, 0));
        assertEquals(1, result.calls);
    }

    @Test
    public void errorRefetchesTheLastListTypeWhenLastEntryDoesNotParse() throws Exception {
        // Stores bob (11) as blocked before the error path runs.
        helper.onSyncResult(null, Collections.singletonList(entry(1, 101, 1, "", 11L)), false, result);
        assertEquals(0, result.await());
        // The server's blacklist for user 1 now holds 10 and 12, not 11.
        server.setList(1L, "blacklist", 10L, 12L);

        Result recovered = new Result();
        // A non-null first argument with an empty batch makes the helper refetch the last list
        // type it handled, here the blacklist from the earlier batch.
        helper.onSyncResult("ab", Collections.<ProtoMemberInfo>emptyList(), true, recovered);

        assertEquals(0, recovered.await());
        // Storage may update after the callback fires, so this polls for up to about 5 seconds
        // until carol shows as blocked.
        for (int i = 0; i < 250 && !"1".equals(value(USER, 12L, 1)); i++) {
            Thread.sleep(20);
        }
        // The stored flags now mirror the server list: 10 and 12 blocked, and 11 no longer
        // blocked.
        assertEquals(Arrays.asList("1", "0", "1"), Arrays.asList(value(USER, 10L, 1), value(USER, 11L, 1), value(USER, 12L, 1)));
    }

    @Test
    public void globalNoDisturbIsSetAndCleared() throws Exception {
        // Entry type 35 sets global no-disturb to 1, and type 36 sets it back to 0.
        helper.onSyncResult(null, Collections.singletonList(entry(1, 102, 35, "")), false, result);
        assertEquals(0, result.await());
        assertEquals(1, IMConfigs.getNoDisturbGlobal());
        // The callback here is null. The check right after the call shows the setting is applied
        // before onSyncResult returns.
        helper.onSyncResult(null, Collections.singletonList(entry(2, 102, 36, "")), false, null);
        assertEquals(0, IMConfigs.getNoDisturbGlobal());
    }
}
