package com.calnovo.sdk.push;

import android.content.Context;

import java.net.Proxy;

/**
 * Stand-in for the MPush client SDK (a push service, not rebuilt): it opens no connection and
 * delivers nothing by itself; push messages reach the app as CalnovoPushReceiver broadcasts, and
 * only between startPush and shutdown, as a client connected to its server.
 */
public class MPushAgent {
    private static final MPushAgent INSTANCE = new MPushAgent();

    public static MPushAgent getInstance(Context context) {
        return INSTANCE;
    }

    public void init(String server, String appKey, String deviceId, String alias, String appVersion, Proxy httpProxy, Proxy socketProxy) {
    }

    private volatile boolean started;

    public void startPush() {
        started = true;
    }

    public void shutdown() {
        started = false;
    }

    boolean isStarted() {
        return started;
    }
}
