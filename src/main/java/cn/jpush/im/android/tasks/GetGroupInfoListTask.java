/*
 * Fetches info for a batch of groups one at a time for a given user and saves each group to
 * GroupStorage. It reports the outcome once, through its own batch callback, instead of a
 * BasicCallback.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.storage.GroupStorage;
import cn.jpush.im.android.utils.HttpUtil;
import cn.jpush.im.android.utils.LogUtil;

import java.io.IOException;
import java.util.Map;

public class GetGroupInfoListTask extends ServerTask {
    private static final String TAG = GetGroupInfoListTask.class.getSimpleName();
    private final long userId;
    private final Map<Long, GetGroupInfoListTaskMng.GroupEntity> entities;
    private final GetGroupInfoInBatchCallback batchCallback;

    public interface GetGroupInfoInBatchCallback {
        void gotResult(int status, String desc, Map<Long, GetGroupInfoListTaskMng.GroupEntity> entities);
    }

    public GetGroupInfoListTask(long userId, Map<Long, GetGroupInfoListTaskMng.GroupEntity> entities,
                                GetGroupInfoInBatchCallback batchCallback, boolean isSync) {
        // No BasicCallback is passed; results reach only batchCallback.
        super(null, isSync);
        this.userId = userId;
        this.entities = entities;
        this.batchCallback = batchCallback;
    }

    @Override
    final void doExecute() {
        // Each group is saved as soon as its info arrives, so a failure partway leaves the earlier
        // groups saved.
        for (GetGroupInfoListTaskMng.GroupEntity entity : entities.values()) {
            try {
                entity.info = HttpUtil.get("/users/" + userId + "/groups/" + entity.groupId);
            } catch (IOException e) {
                LogUtil.warn(TAG, e.getMessage());
                // The first failure reports 871310 with a null map and stops; the remaining groups
                // are not fetched.
                batchCallback.gotResult(871310, e.getMessage(), null);
                return;
            }
            GroupStorage.saveGroup(entity.groupId, entity.info);
        }
        // On success the same map comes back with info filled in for every entity.
        batchCallback.gotResult(0, "Success", entities);
    }
}
