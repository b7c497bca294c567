/*
 * Singleton that records, for each sync key, the highest entry sequence applied so far, kept in
 * the sync_events table.
 */
package cn.jpush.im.android.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.jpush.im.android.net.protocol.user.ProtoMemberInfo;

import java.util.List;

public final class SyncEventManager {
    private static final String TABLE = "sync_events";
    private static final SyncEventManager INSTANCE = new SyncEventManager();

    private SyncEventManager() {
    }

    public static SyncEventManager getInstance() {
        return INSTANCE;
    }

    /**
     * The stored value and the batch sequences are combined with max, so an empty or older batch
     * never lowers it. Example: stored 3 and a batch of 2 and 5 stores 5. The synchronized
     * modifier keeps the read and the write together.
     */
    public synchronized void onEntriesProcessed(long key, List<ProtoMemberInfo> entries) {
        long sequence = getLastSequence(key);
        for (ProtoMemberInfo entry : entries) {
            sequence = Math.max(sequence, entry.getSequence());
        }
        ContentValues values = new ContentValues();
        values.put("sync_key", key);
        values.put("sequence", sequence);
        // CONFLICT_REPLACE makes the first call insert and later calls overwrite the key's row.
        DatabaseHelper.getDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public long getLastSequence(long key) {
        Cursor cursor = DatabaseHelper.getDatabase().query(TABLE, new String[]{"sequence"}, "sync_key=?",
                new String[]{String.valueOf(key)}, null, null, null);
        try {
            // Returns 0 when the key has no row.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            cursor.close();
        }
    }
}
