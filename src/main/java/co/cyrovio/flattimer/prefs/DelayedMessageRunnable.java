package co.cyrovio.flattimer.prefs;

import android.os.Handler;
import android.os.Message;

/**
 * Hands message what (with arg1) to a service's handler after delayMillis. Callers run it on a
 * thread of its own.
 */
public class DelayedMessageRunnable implements Runnable {
    private final Handler handler;
    private final int what;
    private final long delayMillis;
    private final int arg1;

    public DelayedMessageRunnable(Handler handler, int what, long delayMillis, int arg1) {
        this.handler = handler;
        this.what = what;
        this.delayMillis = delayMillis;
        this.arg1 = arg1;
    }

    @Override
    public void run() {
        handler.sendMessageDelayed(Message.obtain(handler, what, arg1, 0), delayMillis);
    }
}
