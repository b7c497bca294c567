/*
 * Immutable holder that pairs a ProtoCommand with the id of its task, the same kind of key
 * TaskRegistry.tasks uses.
 */
package cn.jpush.im.android.net.protocol.command.wrapper;

import cn.jpush.im.android.net.request.ProtoCommand;

public class ResponseWrapper {
    private final long taskId;
    private final ProtoCommand command;

    public ResponseWrapper(long taskId, ProtoCommand command) {
        this.taskId = taskId;
        this.command = command;
    }

    public long getTaskId() {
        return taskId;
    }

    public ProtoCommand getCommand() {
        return command;
    }
}
