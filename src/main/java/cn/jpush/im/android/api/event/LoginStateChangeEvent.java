/*
 * Immutable event that pairs the user info with the reason for a login state change;
 * user_login_status_unexpected is the only reason defined.
 */
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.model.UserInfo;

public class LoginStateChangeEvent {
    private final UserInfo myInfo;
    private final Reason reason;

    public enum Reason {
        user_login_status_unexpected
    }

    public LoginStateChangeEvent(UserInfo myInfo, Reason reason) {
        this.myInfo = myInfo;
        this.reason = reason;
    }

    public UserInfo getMyInfo() {
        return myInfo;
    }

    public Reason getReason() {
        return reason;
    }
}
