/*
 * Resolves user ids to user names in list order. Each id is read from local storage first, and
 * unknown users are fetched from the server and stored.
 */
package cn.jpush.im.android.utils;

import cn.jpush.im.android.model.UserInfo;
import cn.jpush.im.android.storage.UserInfoStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class UserIdNameConverter {
    private static final String TAG = UserIdNameConverter.class.getSimpleName();

    public interface ConvertCallback {
        void gotResult(int status, String desc, List<String> names);
    }

    private UserIdNameConverter() {
    }

    public static void convertIdsToNames(List<Long> userIds, ConvertCallback callback) {
        List<String> names = new ArrayList<String>();
        for (Long userId : userIds) {
            UserInfo userInfo = UserInfoStorage.getInstance().queryUserInfo(userId);
            // On a cache miss the user is fetched from /users/<id>, built from the response and
            // stored, so later lookups hit storage.
            if (userInfo == null) {
                try {
                    userInfo = new UserInfo(userId, HttpUtil.get("/users/" + userId));
                } catch (IOException e) {
                    LogUtil.warn(TAG, e.getMessage());
                    callback.gotResult(871310, e.getMessage(), null);
                    return;
                }
                UserInfoStorage.getInstance().insertUserInfo(userInfo);
            }
            names.add(userInfo.getUserName());
        }
        // The callback runs synchronously on the calling thread. An empty id list yields status 0
        // and an empty list.
        callback.gotResult(0, "Success", names);
    }
}
