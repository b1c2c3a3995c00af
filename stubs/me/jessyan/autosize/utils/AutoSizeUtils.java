/* Stand-in for AutoSize (me.jessyan.autosize): only the members this project calls. */
package me.jessyan.autosize.utils;

import android.content.Context;
import android.util.TypedValue;

import me.jessyan.autosize.AutoSizeConfig;

public final class AutoSizeUtils {
    private AutoSizeUtils() {
    }

    /** Design units (mm in the layouts) to screen pixels. */
    public static int mm2px(Context context, float value) {
        return (int) (value * AutoSizeConfig.getInstance().getTargetDensity() + 0.5f);
    }

    public static int dp2px(Context context, float value) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()) + 0.5f);
    }
}
