/*
 * Static access to the group_info table: a name upsert, bulk updates by group id, and a rewrite of
 * the blocked flag from a full server list.
 */
package cn.jpush.im.android.storage;

import android.content.ContentValues;
import android.database.SQLException;

import cn.jpush.im.android.utils.LogUtil;

import java.util.Collection;

public final class GroupStorage {
    private static final String TAG = GroupStorage.class.getSimpleName();
    private static final String TABLE = "group_info";

    private GroupStorage() {
    }

    /**
     * Applies the same values to each id in turn; ids without a row change nothing. A SQLException
     * stops the loop, leaves earlier rows updated and returns false.
     */
    public static boolean updateGroupValues(Collection<Long> groupIds, ContentValues values) {
        try {
            for (Long groupId : groupIds) {
                DatabaseHelper.getDatabase().update(TABLE, values, "gid=?", new String[]{String.valueOf(groupId)});
            }
            return true;
        } catch (SQLException e) {
            LogUtil.error(TAG, "group values " + values + " refused", e);
            return false;
        }
    }

    public static void saveGroup(long groupId, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // Inserts only when no row was updated, and adds gid to the values only in that case.
        if (DatabaseHelper.getDatabase().update(TABLE, values, "gid=?", new String[]{String.valueOf(groupId)}) == 0) {
            values.put("gid", groupId);
            DatabaseHelper.getDatabase().insert(TABLE, null, values);
        }
    }

    /**
     * Clears is_blocked on every group, then sets it on the listed ids. Example: with rows 20 and
     * 21 and list [20], group 20 ends blocked and 21 does not.
     */
    public static void matchBlockedGroups(Collection<Long> listedIds) {
        ContentValues values = new ContentValues();
        values.put("is_blocked", 0);
        DatabaseHelper.getDatabase().update(TABLE, values, null, null);
        values.put("is_blocked", 1);
        updateGroupValues(listedIds, values);
    }
}
