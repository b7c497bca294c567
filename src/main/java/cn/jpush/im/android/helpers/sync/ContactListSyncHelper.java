/*
 * Collects contact-list change events, folds them into pending sets of added and removed user and
 * group ids, and then writes those changes to local storage. applyResult runs first: it orders
 * each batch of events by sequence number and updates the shared sets, the nickname/note-name map
 * and the listType field. sync runs afterwards and reads that same state. On error it starts a
 * full refetch of the list named by listType; otherwise it looks up the changed users and groups
 * over the network and applies flag updates once a lookup succeeds. The caller's callback fires
 * once, after both lookups finish or when the first one fails.
 */
package cn.jpush.im.android.helpers.sync;

import android.content.ContentValues;

import cn.jpush.im.android.IMConfigs;
import cn.jpush.im.android.net.protocol.user.ProtoMemberInfo;
import cn.jpush.im.android.storage.GroupStorage;
import cn.jpush.im.android.storage.SyncEventManager;
import cn.jpush.im.android.storage.UserInfoStorage;
import cn.jpush.im.android.utils.CallbackUtil;
import cn.jpush.im.android.utils.JsonUtil;
import cn.jpush.im.android.utils.LogUtil;
import cn.jpush.im.android.utils.UserIdNameConverter;
import cn.jpush.im.android.tasks.GetBlackListTask;
import cn.jpush.im.android.tasks.GetBlockedGroupsTask;
import cn.jpush.im.android.tasks.GetFriendListTask;
import cn.jpush.im.android.tasks.GetGroupInfoListTask;
import cn.jpush.im.android.tasks.GetGroupInfoListTaskMng;
import cn.jpush.im.android.tasks.GetNoDisturbListTask;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ContactListSyncHelper extends BaseSyncHelper {
    /**
     * Filled by the static block and indexed by position; entries 15 and 16 serve as ContentValues
     * keys, and the rest build log messages.
     */
    private static final String[] str;
    private static final String TAG = ContactListSyncHelper.class.getSimpleName();
    /**
     * Holds the list type of the most recently applied event, or the one parsed on error; sync
     * reads it to pick both the storage updates and the refetch task.
     */
    private int listType;
    /**
     * Each id sits in at most one of the added and removed sets, because updateIdSets moves ids
     * between them; the linked sets keep first-insertion order.
     */
    private final Set<Long> removedUserIds = new LinkedHashSet<Long>();
    private final Set<Long> addedUserIds = new LinkedHashSet<Long>();
    /**
     * Contact info keyed by user id; each new entry merges into the existing one, and entry type 6
     * removes it.
     */
    private final Map<Long, ContactInfo> entries = new HashMap<Long, ContactInfo>();

    /**
     * Group-side counterparts of the user id sets, kept disjoint in the same way.
     */
    private final Set<Long> removedGroupIds = new LinkedHashSet<Long>();
    private final Set<Long> addedGroupIds = new LinkedHashSet<Long>();

    static {
        // 字符串表：每个字符按位置与五字节密钥异或解码
        String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                ""};
        // The key is picked by position modulo 5, so characters 0, 5, 10 and so on share one key
        // value; interned results land in str at the same index.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int keyIndex = pos % 5;
                chars[pos] = (char) (chars[pos] ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3
                        ? 57 : 92 : 56 : 85 : 87));
                pos++;
            }
            decoded[index] = new String(chars).intern();
        }
        str = decoded;
    }

    /**
     * Non-null fields of newEntry replace the stored ones, and null fields leave the old value
     * alone. For example, a stored {nickname "a", noteName "b"} merged with {null, "c"} becomes
     * {"a", "c"}. An id with no stored entry takes newEntry as is.
     */
    private void mergeEntry(long userId, ContactInfo newEntry) {
        ContactInfo oldEntry = entries.get(userId);
        if (oldEntry != null) {
            if (newEntry.nickname != null) {
                oldEntry.nickname = newEntry.nickname;
            }
            if (newEntry.noteName != null) {
                oldEntry.noteName = newEntry.noteName;
            }
        } else {
            entries.put(userId, newEntry);
        }
    }

    /**
     * Adding ids pulls them out of the opposite set, so the latest event decides. For example, add
     * [5] followed by remove [5] leaves removedUserIds {5} and addedUserIds empty.
     */
    private void updateIdSets(boolean isUserList, boolean isAdded, List<Long> ids) {
        if (isUserList && isAdded) {
            removedUserIds.removeAll(ids);
            addedUserIds.addAll(ids);
        } else if (isUserList) {
            removedUserIds.addAll(ids);
            addedUserIds.removeAll(ids);
        } else if (isAdded) {
            removedGroupIds.removeAll(ids);
            addedGroupIds.addAll(ids);
        } else {
            removedGroupIds.addAll(ids);
            addedGroupIds.removeAll(ids);
        }
    }

    /**
     * True only for list types 100 to 103 inclusive, the same values that sync's switches handle.
     */
    static boolean isSyncType(int listType) {
        return listType >= 100 && listType <= 103;
    }

    /**
     * Only list type 103 counts as a group list, so entry types 1 and 2 go to the group sets just
     * for that type.
     */
    private static boolean isNotGroupType(int listType) {
        return 103 != listType;
    }

    @Override
    final void applyResult(String lastEntry, List<ProtoMemberInfo> members, int count, boolean isError) {
        // On error only listType is recovered from lastEntry, so a later sync with hasError knows
        // which list to refetch; if parsing fails, listType keeps its previous value.
        if (isError) {
            LogUtil.debug(TAG, str[7]);
            if (lastEntry != null) {
                try {
                    String[] splits = lastEntry.split("");
                    listType = Integer.parseInt(splits[1]);
                } catch (NumberFormatException e) {
                    LogUtil.warn(TAG, str[2]);
                }
            }
            return;
        }
        // Keying by sequence makes events apply in ascending order; two members with the same
        // sequence collapse to the last one seen in the list.
        TreeMap<Long, ProtoMemberInfo> orderedMembers = new TreeMap<Long, ProtoMemberInfo>();
        for (ProtoMemberInfo member : members) {
            orderedMembers.put(member.getSequence(), member);
        }
        for (ProtoMemberInfo member : orderedMembers.values()) {
            LogUtil.debug(TAG, new StringBuilder(str[9]).append(member.getEventId()).append(str[13]).append(member.getTimestamp())
                    .append(str[8]).append(member.getListType()).append(str[3]).append(member.getEntryType())
                    .append(str[4]).append(member.getExtra().toStringUtf8()).append(str[6]).append(member.getIdsList()).toString
                    ());
            List<Long> userIds = member.getIdsList();
            // Reassigned for every member, so when a batch mixes list types the last member's type
            // governs sync.
            listType = member.getListType();
            switch (member.getEntryType()) {
                case 1:
                    updateIdSets(isNotGroupType(listType), true, userIds);
                    break;
                case 2:
                    updateIdSets(isNotGroupType(listType), false, userIds);
                    break;
                // Entry types 31 to 34 pick user or group sets directly, whatever listType says.
                case 31:
                    updateIdSets(true, true, userIds);
                    break;
                case 32:
                    updateIdSets(true, false, userIds);
                    break;
                case 33:
                    updateIdSets(false, true, userIds);
                    break;
                case 34:
                    updateIdSets(false, false, userIds);
                    break;
                // Only the first id in the list gets the contact info parsed from the extra JSON.
                case 7:
                    updateIdSets(true, true, userIds);
                    mergeEntry(userIds.get(0), JsonUtil.fromJson(member.getExtra().toStringUtf8(), ContactInfo.class));
                    break;
                case 6:
                    updateIdSets(true, false, userIds);
                    for (Long id : userIds) {
                        entries.remove(id);
                    }
                    break;
                // Every id gets its own parsed copy of the extra JSON, so the merges don't share
                // one object.
                case 5:
                    updateIdSets(true, true, userIds);
                    for (Long id : userIds) {
                        mergeEntry(id, JsonUtil.fromJson(member.getExtra().toStringUtf8(), ContactInfo.class));
                    }
                    break;
                // Types 35 and 36 change only the global no-disturb setting and leave the id sets
                // untouched.
                case 35:
                    IMConfigs.setNoDisturbGlobal(1);
                    break;
                case 36:
                    IMConfigs.setNoDisturbGlobal(0);
                default:
                    break;
            }
        }
        LogUtil.debug(TAG, new StringBuilder(str[11]).append(count).append(str[10]).append(listType).append(str[0]).append(addedUserIds).append(str[12]).append(removedUserIds).append(str[5]).append(addedGroupIds).append(str[1]).append(removedGroupIds).append(str[14]).toString());
    }

    /**
     * Deserialized by JsonUtil from an event's extra bytes; a field missing from the JSON stays
     * null, which mergeEntry treats as "keep the old value".
     */
    public class ContactInfo {
        @Expose
        public String nickname;
        @Expose
        public String noteName;
    }

    @Override
    final void sync(List<ProtoMemberInfo> members, boolean hasError, final BasicCallback callback) {
        // The error path skips the incremental sets entirely and refetches the whole list chosen
        // by listType, then reports status 0; an unknown type refetches nothing.
        if (hasError) {
            LogUtil.debug(TAG, new StringBuilder(str[17]).append(listType).toString());
            switch (listType) {
                case 101:
                    new GetBlackListTask(null, false).execute();
                    break;
                case 100:
                    new GetFriendListTask(null, false).execute();
                    break;
                case 102:
                    new GetNoDisturbListTask(false).execute();
                    break;
                case 103:
                    new GetBlockedGroupsTask(null, false).execute();
                    break;
                default:
                    break;
            }
            CallbackUtil.invokeCallback(callback, 0, str[18]);
        } else {
            //两个集合分别联网
            final List<Long> idsForContactInfo = new ArrayList<Long>(addedUserIds);
            // Added and removed ids go into one lookup, so a single request covers both
            // directions.
            idsForContactInfo.addAll(removedUserIds);
            List<Long> idsForGroupInfo = new ArrayList<Long>(addedGroupIds);
            idsForGroupInfo.addAll(removedGroupIds);
            // Counts the outstanding lookups, from 0 to 2; with none, the callback fires right
            // away with status 0.
            final AtomicInteger pending = new AtomicInteger((idsForContactInfo.isEmpty() ? 0 : 1)
                    + (idsForGroupInfo.isEmpty() ? 0 : 1));
            if (pending.get() == 0) {
                CallbackUtil.invokeCallback(callback, 0, str[18]);
            }
            if (!idsForContactInfo.isEmpty()) {
                UserIdNameConverter.convertIdsToNames(idsForContactInfo, new UserIdNameConverter.ConvertCallback() {
                    @Override
                    public void gotResult(int status, String desc, List<String> names) {
                        if (status == 0) {
                            // Storage is written only after a successful lookup, and the flags
                            // come from the shared sets, not from the returned names.
                            ContentValues values = new ContentValues();
                            switch (listType) {
                                case 100:
                                    UserInfoStorage.getInstance().updateContactInfos(entries);
                                    UserInfoStorage.getInstance().updateFriendFlags(removedUserIds);
                                    break;
                                case 101:
                                    UserInfoStorage.getInstance().updateBlacklistFlags(addedUserIds, true);
                                    UserInfoStorage.getInstance().updateBlacklistFlags(removedUserIds, false);
                                    break;
                                case 102:
                                    UserInfoStorage.getInstance().updateNoDisturbFlags(addedUserIds, true);
                                    UserInfoStorage.getInstance().updateNoDisturbFlags(removedUserIds, false);
                                    // The same ContentValues is reused: key 16 is set to 1 for
                                    // added groups, then overwritten with 0 for removed groups.
                                    values.put(str[16], 1);
                                    GroupStorage.updateGroupValues(addedGroupIds, values);
                                    values.put(str[16], 0);
                                    GroupStorage.updateGroupValues(removedGroupIds, values);
                                    break;
                                case 103:
                                    // 注意此处的标志与上面的区别
                                    values.put(str[15], 1);
                                    GroupStorage.updateGroupValues(addedGroupIds, values);
                                    values.put(str[15], 0);
                                    GroupStorage.updateGroupValues(removedGroupIds, values);
                                default:
                                    break;
                            }
                        }
                        // On success the counter drops and the callback fires when it reaches 0.
                        // On failure getAndSet(0) fires the callback at most once. For example,
                        // with pending 2, if the group lookup fails first, the count goes to 0 and
                        // the callback gets the error; the later user success then decrements to
                        // -1, which is not 0, so no second callback fires.
                        if (status != 0 ? pending.getAndSet(0) > 0 : pending.decrementAndGet() == 0) {
                            CallbackUtil.invokeCallback(callback, status, desc);
                        }
                    }
                });
            }
            if (!idsForGroupInfo.isEmpty()) {
                // Each group id is wrapped in an entity with a null second argument, and the
                // linked map keeps the lookup order the same as idsForGroupInfo.
                Map<Long, GetGroupInfoListTaskMng.GroupEntity> groupEntities = new LinkedHashMap<Long,
                        GetGroupInfoListTaskMng.GroupEntity>();
                for (long id : idsForGroupInfo) {
                    GetGroupInfoListTaskMng.GroupEntity entity = new GetGroupInfoListTaskMng.GroupEntity(id, null);
                    groupEntities.put(id, entity);
                }
                new GetGroupInfoListTask(IMConfigs.getUserId(), groupEntities, new GetGroupInfoListTask
                        .GetGroupInfoInBatchCallback() {
                    @Override
                    public void gotResult(int status, String desc, Map<Long, GetGroupInfoListTaskMng.GroupEntity> entities) {
                        if (status == 0) {
                            ContentValues values = new ContentValues();
                            switch (listType) {
                                case 100:
                                    UserInfoStorage.getInstance().updateContactInfos(entries);
                                    UserInfoStorage.getInstance().updateFriendFlags(removedUserIds);
                                    break;
                                case 101:
                                    UserInfoStorage.getInstance().updateBlacklistFlags(addedUserIds, true);
                                    UserInfoStorage.getInstance().updateBlacklistFlags(removedUserIds, false);
                                    break;
                                case 102:
                                    UserInfoStorage.getInstance().updateNoDisturbFlags(addedUserIds, true);
                                    UserInfoStorage.getInstance().updateNoDisturbFlags(removedUserIds, false);
                                    values.put(str[16], 1);
                                    GroupStorage.updateGroupValues(addedGroupIds, values);
                                    values.put(str[16], 0);
                                    GroupStorage.updateGroupValues(removedGroupIds, values);
                                    break;
                                case 103:
                                    // 注意此处的标志与上面的区别
                                    values.put(str[15], 1);
                                    GroupStorage.updateGroupValues(addedGroupIds, values);
                                    values.put(str[15], 0);
                                    GroupStorage.updateGroupValues(removedGroupIds, values);
                                default:
                                    break;
                            }
                        }
                        // Applies the same once-only completion rule as the user lookup, sharing
                        // the pending counter with it.
                        if (status != 0 ? pending.getAndSet(0) > 0 : pending.decrementAndGet() == 0) {
                            CallbackUtil.invokeCallback(callback, status, desc);
                        }
                    }
                }, false).execute();
            }
        }
        // Runs on every path, right after the lookups start, without waiting for their callbacks.
        SyncEventManager.getInstance().onEntriesProcessed(0L, members);
    }
}
