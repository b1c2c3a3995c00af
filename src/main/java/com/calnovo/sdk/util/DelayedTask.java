package com.calnovo.sdk.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A Runnable that runs once on the main thread a fixed delay after start; starting again while it
 * waits either keeps the pending run or, with restart, puts it off by the full delay.
 */
public abstract class DelayedTask implements Runnable {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private final long delayMillis;
    private boolean pending;
    private final Runnable runner = () -> {
        pending = false;
        DelayedTask.this.run();
    };

    protected DelayedTask(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public void start(boolean restart) {
        if (pending) {
            if (!restart) return;
            HANDLER.removeCallbacks(runner);
        }
        pending = true;
        HANDLER.postDelayed(runner, delayMillis);
    }

    public void cancel() {
        pending = false;
        HANDLER.removeCallbacks(runner);
    }
}
