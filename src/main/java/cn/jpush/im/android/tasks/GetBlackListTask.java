/*
 * Blacklist list task: passes the list name blacklist and the is_blocked column to UserListTask.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.storage.UserInfoStorage;
import cn.jpush.im.api.BasicCallback;

public class GetBlackListTask extends UserListTask {

    public GetBlackListTask(BasicCallback callback, boolean isSync) {
        super("blacklist", UserInfoStorage.BLACKLIST, callback, isSync);
    }
}
