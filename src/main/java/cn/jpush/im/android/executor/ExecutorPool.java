/*
 * Offers two executors, one that posts to the main looper and a shared worker pool, plus a helper
 * that runs a Callable on either and logs its failures.
 */
package cn.jpush.im.android.executor;

import android.os.Handler;
import android.os.Looper;

import cn.jpush.im.android.utils.LogUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class ExecutorPool {
    private static final String TAG = ExecutorPool.class.getSimpleName();

    public static final Executor UI_EXECUTOR = new Executor() {
        @Override
        public void execute(Runnable command) {
            // Creates a new main-looper Handler on each call; the command runs on the main thread
            // when the looper reaches it.
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    public static final Executor WORKER_EXECUTOR = ExecutorFactory.createExecutorService();

    public static <T> void execute(final Callable<T> callable, Executor executor) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The callable's result is discarded, and any exception is logged instead of
                // rethrown, so it never reaches the executor's thread.
                try {
                    callable.call();
                } catch (Exception e) {
                    LogUtil.error(TAG, "task failed", e);
                }
            }
        });
    }
}
