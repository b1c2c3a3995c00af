/*
 * Forwards connectivity broadcasts to MainService as one of two intent actions,
 * "ACTION_CHECK_NETWORK" when the reported network is connected and available and
 * "ACTION_NETWORK_NONE" otherwise. The static factories supply the receiver and its matching
 * filter for registration. Starting the service can fail on Android 8.0 and later when the app is
 * in the background; that one failure is logged and skipped, and any other IllegalStateException
 * is rethrown.
 */
package cn.calnovo.karaoke.box.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.service.MainService;

public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Builds the filter that matches only the connectivity-change action, which is also the only
     * action onReceive acts on.
     */
    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return filter;
    }

    /** The name MainActivity calls createIntentFilter by. */
    public static IntentFilter createFilter() {
        return createIntentFilter();
    }

    public static ConnectivityReceiver create() {
        return new ConnectivityReceiver();
    }

    /**
     * Compares the class name as a string so this code never refers to the exception class
     * directly. Below API 26 it always answers false. From API 26 it also accepts the platform's
     * "Not allowed to start service" message prefix.
     */
    private boolean isBackgroundStartNotAllowed(IllegalStateException error) {
        if (Build.VERSION.SDK_INT < 26) {
            return false;
        }
        if ("android.app.BackgroundServiceStartNotAllowedException".equals(error.getClass().getName())) {
            return true;
        }
        String message = error.getMessage();
        return message != null && message.startsWith("Not allowed to start service");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        String action = intent.getAction();
        if (!TextUtils.equals(ConnectivityManager.CONNECTIVITY_ACTION, action)) {
            return;
        }
        if (!TextUtils.equals(ConnectivityManager.CONNECTIVITY_ACTION, action)) {
            return;
        }
        // Reads the legacy NetworkInfo extra; when the broadcast carries none, the service is not
        // started.
        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        if (networkInfo == null) {
            return;
        }
        Intent serviceIntent = new Intent(context, MainService.class);
        // The network counts as up only when it is both CONNECTED and available; every other
        // state, such as CONNECTING, sends the "none" action.
        if (NetworkInfo.State.CONNECTED == networkInfo.getState() && networkInfo.isAvailable()) {
            serviceIntent.setAction("ACTION_CHECK_NETWORK");
        } else {
            serviceIntent.setAction("ACTION_NETWORK_NONE");
        }
        try {
            context.startService(serviceIntent);
        } catch (IllegalStateException error) {
            if (isBackgroundStartNotAllowed(error)) {
                Logger.w("Skip starting MainService from background: " + error.getMessage());
                return;
            }
            throw error;
        }
    }
}
