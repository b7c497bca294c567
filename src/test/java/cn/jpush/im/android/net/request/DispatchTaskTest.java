/*
 * Tests how DispatchTask wraps requests, routes responses through TaskRegistry, forces a logout on
 * invalid-login codes, and completes callbacks on the thread each callback asks for. RecordingTask
 * captures the response or error it is given. RecordingCallback records the code, message and
 * thread and then releases a latch. Each test registers task 5 in TaskRegistry and subscribes to
 * EventBus for LoginStateChangeEvent, and undoes both afterwards so tests do not affect each
 * other.
 */
package cn.jpush.im.android.net.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.jpush.im.android.IMConfigs;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.jpush.im.android.executor.ExecutorPool;
import cn.jpush.im.android.helpers.TaskRegistry;
import cn.jpush.im.android.net.protocol.command.wrapper.ResponseWrapper;
import cn.jpush.im.android.net.protocol.packet.ProtoBody;
import cn.jpush.im.android.net.protocol.packet.ProtoExtra;
import cn.jpush.im.android.net.protocol.packet.ProtoHeader;
import cn.jpush.im.android.net.protocol.packet.ProtoPacket;
import cn.jpush.im.api.BasicCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DispatchTaskTest {
    /**
     * Task id 5 and session id 9 are the values the request-wrapping test checks.
     */
    private final RecordingTask task = new RecordingTask(5L);
    private LoginStateChangeEvent event;

    static class RecordingTask extends DispatchTask {
        ProtoCommand response;
        String error;

        /**
         * taskId and sessionId are set directly because the test sits in DispatchTask's package.
         */
        RecordingTask(long taskId) {
            this.taskId = taskId;
            this.sessionId = 9L;
        }

        @Override
        public void onStart() {
        }

        @Override
        ProtoCommand buildCommand(long sessionId, String content) {
            // Uses type 3, with the session id as the request id and a null payload.
            return new ProtoCommand(3, sessionId, content, null);
        }

        @Override
        public void onResponse(ProtoCommand command) {
            response = command;
        }

        @Override
        public void onError(String reason) {
            error = reason;
        }
    }

    static class RecordingCallback extends BasicCallback {
        /**
         * The latch lets a test wait for a callback that runs on a worker thread.
         */
        final CountDownLatch done = new CountDownLatch(1);
        int code;
        String message;
        Thread thread;

        RecordingCallback(boolean isRunInUIThread) {
            super(isRunInUIThread);
        }

        @Override
        public void gotResult(int code, String message) {
            this.code = code;
            this.message = message;
            this.thread = Thread.currentThread();
            done.countDown();
        }
    }

    /**
     * Receives the event posted during a forced logout. event stays null when nothing is posted.
     */
    @Subscribe
    public void onEvent(LoginStateChangeEvent event) {
        this.event = event;
    }

    @Before
    public void setUp() {
        JMessageClient.init(RuntimeEnvironment.getApplication());
        IMConfigs.setUserId(1L);
        // Registering the task is what lets dispatchResponse find it.
        TaskRegistry.tasks.put(task.taskId, task);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // TaskRegistry.tasks is static, so clearing it keeps later tests from seeing this task.
        TaskRegistry.tasks.clear();
    }

    /**
     * Serialises a packet that has only the header type and extra code set, then parses it back as
     * a received response would be.
     */
    private static ProtoCommand response(int type, int code) throws Exception {
        return new ProtoCommand(ProtoPacket.newBuilder().setHead(ProtoHeader.newBuilder().setType(type))
                .setBody(ProtoBody.newBuilder().setExtra(ProtoExtra.newBuilder().setCode(code))).build().toByteArray());
    }

    @Test
    public void createRequestWrapsTheCommandWithTheTaskId() {
        ResponseWrapper wrapper = task.createRequest("content");
        assertEquals(5L, wrapper.getTaskId());
        // The session id becomes the command's request id.
        assertEquals(9L, wrapper.getCommand().getRequestId());
        assertEquals("content", wrapper.getCommand().getContent());
    }

    @Test
    public void dispatchResponseReachesTheRegisteredTask() throws Exception {
        ProtoCommand command = response(1, 0);
        task.dispatchResponse(command);
        assertSame(command, task.response);
    }

    @Test
    public void responseWithoutRegisteredTaskIsDropped() throws Exception {
        TaskRegistry.tasks.clear();
        // With the registry empty, the response is not delivered to the task.
        task.dispatchResponse(response(1, 0));
        assertNull(task.response);
    }

    @Test
    public void invalidLoginForcesLogoutExceptOnType2() throws Exception {
        // Code 800013 on type 1 forces a logout. An event carrying the old user id and reason
        // user_login_status_unexpected is posted, the current user becomes null, and the task gets
        // an error instead of the response.
        task.dispatchResponse(response(1, 800013));
        assertEquals(1L, event.getMyInfo().getUserID());
        assertEquals(LoginStateChangeEvent.Reason.user_login_status_unexpected, event.getReason());
        assertNull(JMessageClient.getMyInfo());
        assertNull(task.response);
        assertNotNull(task.error);

        // Logs back in as user 1 and clears the captured event.
        IMConfigs.setUserId(1L);
        event = null;
        // Type 2 with code 800016 passes through as a normal response, with no event and the user
        // still logged in.
        ProtoCommand command = response(2, 800016);
        task.dispatchResponse(command);
        assertSame(command, task.response);
        assertNull(event);
        assertEquals(1L, JMessageClient.getMyInfo().getUserID());
    }

    @Test
    public void failureCompletesTheCallbackOnItsThreadAndUnregisters() throws Exception {
        // With no callback set, the task uses the UI executor.
        assertSame(ExecutorPool.UI_EXECUTOR, task.getExecutor());
        RecordingCallback uiCallback = new RecordingCallback(true);
        task.setCallback(uiCallback);
        assertSame(ExecutorPool.UI_EXECUTOR, task.getExecutor());
        // A handler with an error code completes the task. It leaves the registry at once, and the
        // callback is posted to the UI executor and runs when the main looper idles.
        new DispatchTask.ResponseHandler(task, 871310, "failed").then(null);
        assertTrue(TaskRegistry.tasks.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(871310, uiCallback.code);
        assertEquals("failed", uiCallback.message);
        // The UI-flagged callback ran on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), uiCallback.thread);

        RecordingCallback workerCallback = new RecordingCallback(false);
        task.setCallback(workerCallback);
        // A callback with isRunInUIThread false switches the task to the worker executor.
        assertSame(ExecutorPool.WORKER_EXECUTOR, task.getExecutor());
        new DispatchTask.ResponseHandler(task, 1, "worker").then(null);
        // Waits up to 5 seconds for the worker thread, which must not be the main looper's thread.
        assertTrue(workerCallback.done.await(5, TimeUnit.SECONDS));
        assertEquals(1, workerCallback.code);
        assertNotSame(Looper.getMainLooper().getThread(), workerCallback.thread);
    }
}
