/*
 * Template for applying a batch of sync entries. onSyncResult first hands the batch and its size
 * to applyResult, then passes the same batch to sync together with the error flag and callback.
 */
package cn.jpush.im.android.helpers.sync;

import cn.jpush.im.android.net.protocol.user.ProtoMemberInfo;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

public abstract class BaseSyncHelper {

    abstract void applyResult(String lastEntry, List<ProtoMemberInfo> members, int count, boolean isError);

    abstract void sync(List<ProtoMemberInfo> members, boolean hasError, BasicCallback callback);

    public final void onSyncResult(String lastEntry, List<ProtoMemberInfo> members, boolean isError,
                                   BasicCallback callback) {
        // A null members list throws here, before either step runs.
        applyResult(lastEntry, members, members.size(), isError);
        sync(members, isError, callback);
    }
}
