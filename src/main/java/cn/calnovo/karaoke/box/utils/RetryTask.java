/*
 * Counts its own runs and restarts itself through start(false) until the eleventh run, which
 * cancels it and resets the count so a later start counts from zero.
 */
package cn.calnovo.karaoke.box.utils;

import com.calnovo.sdk.util.DelayedTask;

public abstract class RetryTask extends DelayedTask {

    private int retryCount = 0;

    protected RetryTask() {
        super(1000L);
    }

    @Override
    public void cancel() {
        super.cancel();
        // Any cancel, explicit or from run, resets the count.
        retryCount = 0;
    }


    @Override
    public void run() {
        int count = ++retryCount;
        if (count > 10) {
            cancel();
        } else {
            start(false);
        }
    }
}
