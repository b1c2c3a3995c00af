package com.calnovo.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the MPush SDK's receiver (a push service, not rebuilt): a broadcast with
 * ACTION_KICK_USER goes to onKickUser, any other (the message, payload in extra "body") to
 * onMessage. Nothing is delivered while the client is not started (MPushAgent).
 */
public abstract class CalnovoPushReceiver extends BroadcastReceiver {
    public static final String ACTION_KICK_USER = "com.calnovo.sdk.push.KICK_USER";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!MPushAgent.getInstance(context).isStarted()) {
            return;
        }
        if (ACTION_KICK_USER.equals(intent.getAction())) {
            onKickUser(context, intent);
        } else {
            onMessage(context, intent);
        }
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onKickUser(Context context, Intent intent);
}
