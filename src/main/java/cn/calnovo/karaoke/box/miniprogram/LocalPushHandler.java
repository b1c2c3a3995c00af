package cn.calnovo.karaoke.box.miniprogram;

import android.content.Context;

import cn.calnovo.karaoke.box.push.PushDispatcher;

/**
 * Entry for push payloads, whether they come from the push service or over the LAN. Both go to
 * one PushDispatcher, so its de-duplication covers every channel.
 */
public final class LocalPushHandler {

    private static final LocalPushHandler INSTANCE = new LocalPushHandler();

    private final PushDispatcher dispatcher = new PushDispatcher();

    private LocalPushHandler() {
    }

    public static LocalPushHandler getInstance() {
        return INSTANCE;
    }

    /** A payload received over the LAN. */
    public void handle(Context context, String data) {
        handlePush(context, data);
    }

    /** A payload from the push service; the two channels may call from different threads. */
    public synchronized void handlePush(Context context, String data) {
        dispatcher.handlePush(context, data);
    }
}
