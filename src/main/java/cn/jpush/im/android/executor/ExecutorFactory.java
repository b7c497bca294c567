/*
 * Creates the worker pool as a cached thread pool, which starts threads on demand and reuses idle
 * ones.
 */
package cn.jpush.im.android.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorFactory {

    private ExecutorFactory() {
    }

    public static ExecutorService createExecutorService() {
        return Executors.newCachedThreadPool();
    }
}
