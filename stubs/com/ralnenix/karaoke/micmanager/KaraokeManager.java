package com.ralnenix.karaoke.micmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralnenix.karaoke.micmanager.api.IKaraokeCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the USB karaoke mic service SDK (a device and its service, not rebuilt). init
 * connects to the service on the main looper; no mic is attached unless setMicAttached(true) says
 * so, which reports the mount to the callbacks. Playback through the mic starts only with a mic
 * attached. It makes no sound.
 */
public class KaraokeManager {
    private static final KaraokeManager INSTANCE = new KaraokeManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<IKaraokeCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean connected;
    private volatile boolean micAttached;
    private volatile boolean playing;

    public static KaraokeManager getInstance() {
        return INSTANCE;
    }

    public boolean isKaraokeSupport(Context context) {
        return true;
    }

    public void init(Context context, int appId) {
        handler.post(() -> {
            connected = true;
            for (IKaraokeCallback c : callbacks) {
                c.onServiceConnected();
                if (micAttached) c.onMicMount();
            }
        });
    }

    public void addCallBack(IKaraokeCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public boolean hasMic() {
        return connected && micAttached;
    }

    /** Plugs the mic in or out. */
    public void setMicAttached(boolean attached) {
        micAttached = attached;
        if (!attached) playing = false;
        if (!connected) return;
        handler.post(() -> {
            for (IKaraokeCallback c : callbacks) {
                if (attached) c.onMicMount(); else c.onMicUnMount();
            }
        });
    }

    /** Starts playing the mic through at the given format; 0 on success. */
    public int startPlay(int sampleRate, int bits, int channels) {
        playing = hasMic();
        return playing ? 0 : -1;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        playing = false;
    }

    public void flush() {
    }

    public void release() {
        playing = false;
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        connected = false;
        playing = false;
        callbacks.clear();
    }
}
