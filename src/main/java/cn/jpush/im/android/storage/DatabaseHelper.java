/*
 * Opens the single SQLite file im.db against JMessageClient's context and creates three tables on
 * first open: users with per-user flags, group_info, and sync_events holding one sequence per sync
 * key.
 */
package cn.jpush.im.android.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.jpush.im.android.api.JMessageClient;

public final class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;
    private static Context instanceContext;

    private DatabaseHelper(Context context) {
        super(context, "im.db", null, 1);
    }

    public static synchronized SQLiteDatabase getDatabase() {
        Context context = JMessageClient.getContext();
        // The helper is rebuilt whenever JMessageClient holds a different context, so the database
        // always opens against the current one.
        if (instance == null || instanceContext != context) {
            instance = new DatabaseHelper(context);
            instanceContext = context;
        }
        // The first call opens the file and runs onCreate if it is new; later calls reuse the open
        // database.
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Flags are 0/1 integers that default to 0, so a row inserted with only uid and username
        // is not a friend, not blocked and not set to no-disturb.
        db.execSQL("CREATE TABLE users (uid INTEGER PRIMARY KEY, username TEXT, nickname TEXT, note_name TEXT,"
                + " is_friend INTEGER DEFAULT 0, is_blocked INTEGER DEFAULT 0, no_disturb INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE group_info (gid INTEGER PRIMARY KEY, name TEXT, is_blocked INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE sync_events (sync_key INTEGER PRIMARY KEY, sequence INTEGER)");
    }

    /**
     * Version 1 is the only schema, so nothing runs here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
