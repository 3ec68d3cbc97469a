package net.ixdavik.posba;

import kotlin.Unit;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Calls the callback on this handler's thread every intervalMs milliseconds, from start until
 * clearContext. A null context is the only thing that stops the loop.
 */
public final class PollingHandler extends Handler {
    private Context context;
    private kotlin.jvm.functions.Function0<Unit> callback;
    private long intervalMs;

    public PollingHandler(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public final void clearContext() {
        this.context = null;
    }

    public final void setCallback(kotlin.jvm.functions.Function0<Unit> callback) {
        this.callback = callback;
    }

    public final void start(Context context) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(context, "context");
        this.context = context;
        // A tick still pending from before a stop would run a second loop beside the new one.
        removeMessages(0);
        sendMessage(obtainMessage(0));
    }

    @Override
    public void handleMessage(Message message) {
        // A tick that arrives after clearContext ends here without being re-armed, which ends the
        // loop.
        if (this.context == null) {
            return;
        }
        kotlin.jvm.functions.Function0<Unit> callback = this.callback;
        if (callback != null) {
            callback.invoke();
        }
        // Re-arms itself until the context is cleared.
        sendMessageDelayed(obtainMessage(0), this.intervalMs);
    }
}
