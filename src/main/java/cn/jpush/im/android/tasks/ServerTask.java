/*
 * Base for tasks that call the server. execute runs doExecute either on the caller's thread or on
 * the worker pool, depending on isSync. fetchIds loads a list of ids for the stored user and
 * reports failures through the task's callback.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.IMConfigs;
import cn.jpush.im.android.executor.ExecutorPool;
import cn.jpush.im.android.utils.CallbackUtil;
import cn.jpush.im.android.utils.HttpUtil;
import cn.jpush.im.android.utils.JsonUtil;
import cn.jpush.im.android.utils.LogUtil;
import cn.jpush.im.api.BasicCallback;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

abstract class ServerTask {
    private static final String TAG = ServerTask.class.getSimpleName();
    final BasicCallback callback;
    private final boolean isSync;

    ServerTask(BasicCallback callback, boolean isSync) {
        this.callback = callback;
        this.isSync = isSync;
    }

    public final void execute() {
        // With isSync set the work runs on the caller's thread. Otherwise it goes to
        // WORKER_EXECUTOR, where an exception from doExecute is only logged.
        if (isSync) {
            doExecute();
            return;
        }
        ExecutorPool.execute(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                doExecute();
                return null;
            }
        }, ExecutorPool.WORKER_EXECUTOR);
    }

    abstract void doExecute();

    /**
     * Gets /users/<uid>/<listName> and parses the body as an array of longs; for user 1 and
     * blocked_groups the path is /users/1/blocked_groups. On IOException it reports 871310 and
     * returns null, so callers must stop on null.
     */
    final List<Long> fetchIds(String listName) {
        try {
            return Arrays.asList(JsonUtil.fromJson(HttpUtil.get("/users/" + IMConfigs.getUserId() + "/" + listName),
                    Long[].class));
        } catch (IOException e) {
            LogUtil.warn(TAG, e.getMessage());
            CallbackUtil.invokeCallback(callback, 871310, e.getMessage());
            return null;
        }
    }
}
