/*
 * Immutable pair of user id and user name; the name may be null, as in the fallback built by
 * JMessageClient.getMyInfo.
 */
package cn.jpush.im.android.model;

public class UserInfo {
    private final long userID;
    private final String userName;

    public UserInfo(long userID, String userName) {
        this.userID = userID;
        this.userName = userName;
    }

    public long getUserID() {
        return userID;
    }

    public String getUserName() {
        return userName;
    }
}
