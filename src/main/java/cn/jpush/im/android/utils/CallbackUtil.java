/*
 * Delivers results to BasicCallback and DownloadCompletionCallback listeners and checks that the
 * library is ready before work starts. For BasicCallback, the delivery thread is chosen from each
 * callback's isRunInUIThread flag. It also holds the one shared SyncHttpClient that HttpUtil.get
 * uses.
 */
package cn.jpush.im.android.utils;

import cn.jpush.im.android.IMConfigs;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.executor.ExecutorPool;
import cn.jpush.im.api.BasicCallback;

import com.loopj.android.jpush.http.SyncHttpClient;

import java.io.File;

public final class CallbackUtil {
    /**
     * HttpUtil.get reads its handler's results as soon as get returns, which needs this
     * synchronous client.
     */
    private static final SyncHttpClient HTTP_CLIENT = new SyncHttpClient();

    private CallbackUtil() {
    }

    public static void invokeCallback(BasicCallback callback, int responseCode, String responseMessage) {
        // Always goes through an executor with an empty result array, so the callback never runs
        // on the caller's stack.
        dispatchCallback(true, callback, responseCode, responseMessage, new Object[0]);
    }

    public static void dispatchCallback(boolean onExecutor, final BasicCallback callback, final int responseCode,
                                        final String responseMessage, final Object[] result) {
        // A null callback is silently ignored.
        if (callback == null) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                callback.gotResult(responseCode, responseMessage, result);
            }
        };
        // With onExecutor false, the callback runs inline on the current thread. Otherwise
        // UI_EXECUTOR or WORKER_EXECUTOR is picked by the callback's own flag.
        if (!onExecutor) {
            runnable.run();
        } else if (callback.isRunInUIThread()) {
            ExecutorPool.UI_EXECUTOR.execute(runnable);
        } else {
            ExecutorPool.WORKER_EXECUTOR.execute(runnable);
        }
    }

    public static void doCompleteCallback(DownloadCompletionCallback callback, int responseCode, String responseMessage) {
        doCompleteCallback(callback, responseCode, responseMessage, null);
    }

    public static void doCompleteCallback(DownloadCompletionCallback callback, int responseCode, String responseMessage,
                                          File file) {
        // Download completion runs directly on the calling thread, not through an executor.
        if (callback != null) {
            callback.onComplete(responseCode, responseMessage, file);
        }
    }

    public static boolean checkPreconditions(String tag, BasicCallback callback) {
        // Fails when no context is set or the stored user id is 0. Code 871300 is delivered
        // inline, so the callback has already run when false is returned.
        if (JMessageClient.getContext() == null || 0L == IMConfigs.getUserId()) {
            LogUtil.warn(tag, "library not initialised or no user logged in");
            dispatchCallback(false, callback, 871300, "library not initialised or no user logged in", new Object[0]);
            return false;
        }
        return true;
    }

    public static SyncHttpClient getHttpClient() {
        return HTTP_CLIENT;
    }
}
