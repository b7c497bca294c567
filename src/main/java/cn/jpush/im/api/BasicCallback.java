/*
 * Base class for result listeners. The flag set at construction tells CallbackUtil to deliver on
 * the UI executor or the worker executor, and it defaults to UI.
 */
package cn.jpush.im.api;

public abstract class BasicCallback {
    private final boolean isRunInUIThread;

    public BasicCallback() {
        this(true);
    }

    public BasicCallback(boolean isRunInUIThread) {
        this.isRunInUIThread = isRunInUIThread;
    }

    public boolean isRunInUIThread() {
        return isRunInUIThread;
    }

    public abstract void gotResult(int responseCode, String responseMessage);

    /**
     * Extra result values are dropped by default. Subclasses override this overload to receive
     * them.
     */
    public void gotResult(int responseCode, String responseMessage, Object... result) {
        gotResult(responseCode, responseMessage);
    }
}
