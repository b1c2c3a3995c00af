/*
 * Tells whether this app's process is in the foreground. It finds the running process whose name
 * equals the package name and checks whether that process has foreground importance.
 */
package com.calnovo.sdk.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * App state queries.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /**
     * Whether this app's process is the one the user sees.
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process named exactly after the package is matched; if no process matches,
            // the result is false.
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
