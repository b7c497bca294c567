/*
 * Step that runs with the ExecutorPool and returns a value; it may throw.
 */
package cn.jpush.im.android.task;

import cn.jpush.im.android.executor.ExecutorPool;

public interface TaskContinuation {
    Object then(ExecutorPool executorPool) throws Exception;
}
