/*
 * Adapts BasicCallback results into onProgressUpdate calls.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.api.BasicCallback;

public abstract class ProgressUpdateCallback extends BasicCallback {

    public ProgressUpdateCallback() {
    }

    public ProgressUpdateCallback(boolean isRunInUIThread) {
        super(isRunInUIThread);
    }

    public abstract void onProgressUpdate(double percent);

    @Override
    public void gotResult(int responseCode, String responseMessage) {
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, Object... result) {
        // Callers must pass the percent as a Double in result[0].
        onProgressUpdate((Double) result[0]);
    }
}
