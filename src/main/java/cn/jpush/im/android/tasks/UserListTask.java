/*
 * Runs a server task that takes the user ids of a named list and resolves them to names. On
 * success it passes the task's flag and those ids to UserInfoStorage.matchFlags, then reports the
 * status to the callback.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.storage.UserInfoStorage;
import cn.jpush.im.android.utils.CallbackUtil;
import cn.jpush.im.android.utils.UserIdNameConverter;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

class UserListTask extends ServerTask {
    private final String listName;
    private final String flag;

    UserListTask(String listName, String flag, BasicCallback callback, boolean isSync) {
        super(callback, isSync);
        this.listName = listName;
        this.flag = flag;
    }

    @Override
    final void doExecute() {
        final List<Long> userIds = fetchIds(listName);
        // A null list ends the task here, and this method then invokes no callback.
        if (userIds == null) {
            return;
        }
        UserIdNameConverter.convertIdsToNames(userIds, new UserIdNameConverter.ConvertCallback() {
            @Override
            public void gotResult(int status, String desc, List<String> names) {
                // matchFlags is skipped unless every id resolved (status 0). The status and
                // message reach the callback either way.
                if (status == 0) {
                    UserInfoStorage.getInstance().matchFlags(flag, userIds);
                }
                CallbackUtil.invokeCallback(callback, status, desc);
            }
        });
    }
}
