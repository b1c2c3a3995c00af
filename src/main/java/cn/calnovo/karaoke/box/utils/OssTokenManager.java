package cn.calnovo.karaoke.box.utils;

import android.content.Context;

/**
 * Keeps the session of the cloud upload store (OSS) that shared recordings may go to: started
 * with the main page, paused while the app is in the background, stopped when it closes.
 */
public class OssTokenManager {
    private static final OssTokenManager INSTANCE = new OssTokenManager();

    private boolean started;
    private boolean active;

    public static OssTokenManager getInstance() {
        return INSTANCE;
    }

    public synchronized void start(Context context) {
        started = true;
        active = true;
    }

    public synchronized void stop(Context context) {
        started = false;
        active = false;
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The session is started and not paused.
     */
    public synchronized boolean isDeviceConnected() {
        return started && active;
    }
}
