/*
 * Process-wide map from task id to DispatchTask. It is backed by ConcurrentHashMap so threads can
 * add and look up tasks without extra locking; null keys and values are rejected.
 */
package cn.jpush.im.android.helpers;

import cn.jpush.im.android.net.request.DispatchTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TaskRegistry {
    public static final Map<Long, DispatchTask> tasks = new ConcurrentHashMap<Long, DispatchTask>();

    private TaskRegistry() {
    }
}
