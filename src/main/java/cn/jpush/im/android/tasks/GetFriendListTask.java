/*
 * Friend list task: passes the list name friends and the is_friend column to UserListTask.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.storage.UserInfoStorage;
import cn.jpush.im.api.BasicCallback;

public class GetFriendListTask extends UserListTask {

    public GetFriendListTask(BasicCallback callback, boolean isSync) {
        super("friends", UserInfoStorage.FRIEND, callback, isSync);
    }
}
