/*
 * Answers screen-shape questions from the current display metrics and wraps the logger.
 */
package cn.calnovo.karaoke.box.helper;

import android.content.Context;
import android.util.DisplayMetrics;

import com.orhanobut.logger.Logger;

/**
 * Screen shape questions for the player.
 */
public final class DisplayHelper {
    private DisplayHelper() {
    }

    /**
     * Wider than 16:9, e.g. a 21:9 screen.
     */
    public static boolean isWideScreen(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Long and short sides are used so the result does not depend on orientation.
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        // For example, 2560x1080 gives 23040 > 17280, so wide; 1920x1080 gives 17280 = 17280, so
        // not wide; a short side of 0 is never wide.
        return shortSide > 0 && longSide * 9 > shortSide * 16;
    }

    public static void log(String message) {
        Logger.d(message);
    }
}
