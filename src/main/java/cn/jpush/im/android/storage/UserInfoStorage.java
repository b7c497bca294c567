/*
 * Singleton access to the users table. It reads names by uid, inserts users without touching
 * existing rows, writes contact details, and sets the friend, blacklist and no-disturb flags. Each
 * flag can be set per id or rewritten from a full list. Writes go through update by uid, so no
 * method except insertUserInfo creates rows.
 */
package cn.jpush.im.android.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.jpush.im.android.helpers.sync.ContactListSyncHelper;
import cn.jpush.im.android.model.UserInfo;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public final class UserInfoStorage {
    /**
     * Flag column names, also handed to the list tasks as the column each list controls.
     */
    public static final String FRIEND = "is_friend";
    public static final String BLACKLIST = "is_blocked";
    public static final String NO_DISTURB = "no_disturb";
    private static final String TABLE = "users";
    private static final UserInfoStorage INSTANCE = new UserInfoStorage();

    private UserInfoStorage() {
    }

    public static UserInfoStorage getInstance() {
        return INSTANCE;
    }

    public UserInfo queryUserInfo(long userId) {
        Cursor cursor = DatabaseHelper.getDatabase().query(TABLE, new String[]{"username"}, "uid=?",
                new String[]{String.valueOf(userId)}, null, null, null);
        try {
            // Returns null when the uid has no row.
            return cursor.moveToFirst() ? new UserInfo(userId, cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    public void insertUserInfo(UserInfo userInfo) {
        ContentValues values = new ContentValues();
        values.put("uid", userInfo.getUserID());
        values.put("username", userInfo.getUserName());
        // CONFLICT_IGNORE leaves an existing row untouched, including its flags and note name.
        DatabaseHelper.getDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void updateContactInfos(Map<Long, ContactListSyncHelper.ContactInfo> contactInfos) {
        // Nickname and note name are written only when non-null, so a missing value keeps the
        // stored one; is_friend is set to 1 either way. Contacts without a row are skipped.
        for (Map.Entry<Long, ContactListSyncHelper.ContactInfo> entry : contactInfos.entrySet()) {
            ContentValues values = new ContentValues();
            if (entry.getValue().nickname != null) {
                values.put("nickname", entry.getValue().nickname);
            }
            if (entry.getValue().noteName != null) {
                values.put("note_name", entry.getValue().noteName);
            }
            values.put(FRIEND, 1);
            update(values, entry.getKey());
        }
    }

    public void updateFriendFlags(Set<Long> removedIds) {
        // Clears is_friend on each given id.
        updateFlags(FRIEND, removedIds, false);
    }

    public void updateBlacklistFlags(Set<Long> userIds, boolean isBlocked) {
        updateFlags(BLACKLIST, userIds, isBlocked);
    }

    public void updateNoDisturbFlags(Set<Long> userIds, boolean isNoDisturb) {
        updateFlags(NO_DISTURB, userIds, isNoDisturb);
    }

    /**
     * Makes the flag mirror a full list by clearing it on every row and then setting it on each
     * listed id. Example: rows 10, 11 and 12 with list [10, 11] leave 12 at 0. The flag is used as
     * a column name exactly as given.
     */
    public void matchFlags(String flag, Collection<Long> listedIds) {
        ContentValues values = new ContentValues();
        values.put(flag, 0);
        DatabaseHelper.getDatabase().update(TABLE, values, null, null);
        updateFlags(flag, listedIds, true);
    }

    private void updateFlags(String flag, Collection<Long> userIds, boolean value) {
        ContentValues values = new ContentValues();
        // The same values object is reused for every id.
        values.put(flag, value ? 1 : 0);
        for (Long userId : userIds) {
            update(values, userId);
        }
    }

    private void update(ContentValues values, long userId) {
        // Changes zero rows when the uid is absent.
        DatabaseHelper.getDatabase().update(TABLE, values, "uid=?", new String[]{String.valueOf(userId)});
    }
}
