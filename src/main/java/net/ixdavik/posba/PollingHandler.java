package net.ixdavik.posba;

import a.c_2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Calls the callback on this handler's thread every intervalMs milliseconds, from start until
 * clearContext. A null context is the only thing that stops the loop.
 */
public final class PollingHandler extends Handler {
    private Context context;
    private a.d.a.a_2<c_2> callback;
    private long intervalMs;

    public PollingHandler(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public final void clearContext() {
        this.context = (Context) null;
    }

    public final void setCallback(a.d.a.a_2<c_2> callback) {
        this.callback = callback;
    }

    public final void start(Context context) {
        a.d.b.e.b(context, "context");
        this.context = context;
        sendMessage(obtainMessage(0));
    }

    @Override
    public void handleMessage(Message message) {
        // A tick that arrives after clearContext ends here without being re-armed, which ends the
        // loop.
        if (this.context == null) {
            return;
        }
        a.d.a.a_2<c_2> callback = this.callback;
        if (callback != null) {
            callback.a();
        }
        // Re-arms itself until the context is cleared.
        sendMessageDelayed(obtainMessage(0), this.intervalMs);
    }
}
