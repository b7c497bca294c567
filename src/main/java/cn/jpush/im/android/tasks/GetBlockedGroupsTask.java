/*
 * Fetches the ids of blocked groups and loads each group's info through GetGroupInfoListTask on
 * the same thread. When every fetch succeeds it rewrites the blocked flags in group_info; either
 * way it reports the status to the callback.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.IMConfigs;
import cn.jpush.im.android.storage.GroupStorage;
import cn.jpush.im.android.utils.CallbackUtil;
import cn.jpush.im.api.BasicCallback;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GetBlockedGroupsTask extends ServerTask {

    public GetBlockedGroupsTask(BasicCallback callback, boolean isSync) {
        super(callback, isSync);
    }

    @Override
    final void doExecute() {
        final List<Long> groupIds = fetchIds("blocked_groups");
        // fetchIds has already reported the failure to the callback, so returning here avoids a
        // second report.
        if (groupIds == null) {
            return;
        }
        // LinkedHashMap keeps the server's order, and a repeated id collapses to one entity.
        Map<Long, GetGroupInfoListTaskMng.GroupEntity> entities = new LinkedHashMap<Long, GetGroupInfoListTaskMng.GroupEntity>();
        for (long groupId : groupIds) {
            entities.put(groupId, new GetGroupInfoListTaskMng.GroupEntity(groupId, null));
        }
        // The true argument runs the batch on this thread, so its callback fires before doExecute
        // returns.
        new GetGroupInfoListTask(IMConfigs.getUserId(), entities, new GetGroupInfoListTask.GetGroupInfoInBatchCallback() {
            @Override
            public void gotResult(int status, String desc, Map<Long, GetGroupInfoListTaskMng.GroupEntity> entities) {
                // Flags are rewritten only after every group was fetched and saved; on failure
                // they stay as they were.
                if (status == 0) {
                    GroupStorage.matchBlockedGroups(groupIds);
                }
                CallbackUtil.invokeCallback(callback, status, desc);
            }
        }, true).execute();
    }
}
