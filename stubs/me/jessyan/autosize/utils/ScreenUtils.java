/* Stand-in for AutoSize (me.jessyan.autosize): only the members this project calls. */
package me.jessyan.autosize.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    private static Display display(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /** The size apps may draw in (without system bars). */
    public static int[] getScreenSize(Context context) {
        Point point = new Point();
        display(context).getSize(point);
        return new int[]{point.x, point.y};
    }

    /** The whole display, system bars included. */
    public static int[] getRawScreenSize(Context context) {
        Point point = new Point();
        display(context).getRealSize(point);
        return new int[]{point.x, point.y};
    }

    public static int getHeightOfNavigationBar(Context context) {
        return Math.max(0, getRawScreenSize(context)[1] - getScreenSize(context)[1]);
    }
}
