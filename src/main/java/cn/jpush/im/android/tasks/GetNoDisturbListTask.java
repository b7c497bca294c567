/*
 * No-disturb list task: passes the list name nodisturb and the no_disturb column to UserListTask,
 * with no callback.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.storage.UserInfoStorage;

public class GetNoDisturbListTask extends UserListTask {

    public GetNoDisturbListTask(boolean isSync) {
        super("nodisturb", UserInfoStorage.NO_DISTURB, null, isSync);
    }
}
