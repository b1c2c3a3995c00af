package com.calnovo.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the MPush SDK's receiver (a push service, not rebuilt): a broadcast with
 * ACTION_MESSAGE (payload in extra "body") goes to onMessage, one with ACTION_KICK_USER to
 * onKickUser.
 */
public abstract class CalnovoPushReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE = "com.calnovo.sdk.push.MESSAGE";
    public static final String ACTION_KICK_USER = "com.calnovo.sdk.push.KICK_USER";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_MESSAGE.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (ACTION_KICK_USER.equals(intent.getAction())) {
            onKickUser(context, intent);
        }
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onKickUser(Context context, Intent intent);
}
