/*
 * Base for a request that is sent to the server and answered later, keyed by taskId in
 * TaskRegistry.tasks. A subclass supplies buildCommand, which createRequest pairs with the task id
 * in a ResponseWrapper, and handles results in onResponse or onError. Incoming commands reach
 * dispatchResponse, which finds the registered task for this id, turns the two login-invalid codes
 * into a logout, and otherwise passes the command on. Failures go through onFailure, called
 * directly or through ResponseHandler, which tells the callback and unregisters the task;
 * getExecutor picks where callbacks run.
 */
package cn.jpush.im.android.net.request;

import cn.jpush.im.android.executor.ExecutorPool;
import cn.jpush.im.android.task.TaskContinuation;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.jpush.im.android.net.protocol.command.wrapper.ResponseWrapper;
import cn.jpush.im.android.utils.CallbackUtil;
import cn.jpush.im.android.utils.LogUtil;
import org.greenrobot.eventbus.EventBus;
import cn.jpush.im.android.helpers.TaskRegistry;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.annotations.Expose;

import java.util.concurrent.Executor;

public abstract class DispatchTask
{
    private static final String[] strings;
    /**
     * taskId and sessionId carry Gson's Expose mark while status and callback do not, so a Gson
     * set to honour Expose writes only the two ids of this class.
     */
    @Expose
    protected long taskId;
    @Expose
    protected long sessionId;
    protected int status;
    protected BasicCallback callback;

    /**
     * Both ids start at 0 and are read as they stand by createRequest and dispatchResponse, so
     * they must be assigned before either is used.
     */
    public DispatchTask() {
        this.taskId = 0L;
        this.sessionId = 0L;
    }

    public abstract void onStart();

    /**
     * The callback is told first, then the task leaves the registry, so a response that arrives
     * later for the same taskId finds nothing and is dropped by dispatchResponse.
     */
    protected final void onFailure(final int code, final String message) {
        CallbackUtil.invokeCallback(this.callback, code, message);
        TaskRegistry.tasks.remove(this.taskId);
    }

    public final void setCallback(final BasicCallback callback) {
        this.callback = callback;
    }

    /**
     * The command is built from the current sessionId and paired with taskId, the key
     * dispatchResponse later uses to find this task.
     */
    public final ResponseWrapper createRequest(final String content) {
        return new ResponseWrapper(this.taskId, this.buildCommand(this.sessionId, content));
    }

    abstract ProtoCommand buildCommand(final long sessionId, final String content);

    /**
     * A missing callback also selects the UI executor; only a callback that declines the UI thread
     * gets the worker executor.
     */
    public final Executor getExecutor() {
        return (this.callback == null || this.callback.isRunInUIThread()) ? ExecutorPool.UI_EXECUTOR : ExecutorPool.WORKER_EXECUTOR;
    }

    public final void dispatchResponse(final ProtoCommand protoCommand) {
        // The lookup goes through the registry rather than using this, so the handlers run on the
        // registered instance; an id that is not registered is logged and ignored.
        final DispatchTask task = TaskRegistry.tasks.get(this.taskId);
        if (task == null) {
            LogUtil.debug(DispatchTask.strings[3], DispatchTask.strings[1]);
            return;
        }
        // Requires protoCommand.header, which the byte-parsing ProtoCommand constructor fills from
        // the body.
        final int code = protoCommand.header.getCode();
        // codes 800013 and 800016 force a logout unless the command type is 2
        final boolean loginInvalid = protoCommand.type != 2 && (code == 800013 || code == 800016);
        String reason = null;
        // Example: code 800016 on a type 5 command posts a user_login_status_unexpected event with
        // the current user info, logs out, then calls onError with the reason; the same code on
        // type 2 goes to onResponse.
        if (loginInvalid) {
            reason = DispatchTask.strings[0];
            EventBus.getDefault().post(new LoginStateChangeEvent(JMessageClient.getMyInfo(), LoginStateChangeEvent.Reason.user_login_status_unexpected));
            JMessageClient.logout();
        }
        if (loginInvalid) {
            LogUtil.error(DispatchTask.strings[3], DispatchTask.strings[2]);
            task.onError(reason);
            return;
        }
        task.onResponse(protoCommand);
    }

    public abstract void onResponse(final ProtoCommand protoCommand);

    public abstract void onError(final String reason);

    public final int getStatus() {
        return this.status;
    }

    public final BasicCallback getCallback() {
        return this.callback;
    }

    static {
        // dispatchResponse uses entry 3 as its log tag, 1 and 2 as log messages, and 0 as the
        // reason passed to onError.
        strings = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode("")
        };
    }

    // XOR-decodes an obfuscated literal
    private static String decode(final String encoded) {
        // Each char is XORed with one of five key values chosen by its index modulo 5, so
        // positions 0, 5 and 10 share a key; the result is interned.
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            final int k = index % 5;
            chars[index] ^= (k == 0 ? 35 : k == 1 ? 80 : k == 2 ? 92 : k == 3 ? 41 : 25);
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * Continuation that reports a stored code and message through onFailure when then runs and
     * returns null; building it has no effect until then is called.
     */
    public static final class ResponseHandler implements TaskContinuation
    {
        private int code;
        private String message;
        private DispatchTask task;

        public ResponseHandler(final DispatchTask task, final int code, final String message) {
            this.task = task;
            this.code = code;
            this.message = message;
        }

        @Override
        public final Object then(final ExecutorPool executorPool) throws Exception {
            this.task.onFailure(this.code, this.message);
            return null;
        }
    }
}
