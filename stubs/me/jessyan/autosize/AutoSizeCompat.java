/* Stand-in for AutoSize (me.jessyan.autosize): only the members this project calls. */
package me.jessyan.autosize;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/** Sets the display metrics of resources so that one dp, and one mm, is one design unit. */
public final class AutoSizeCompat {
    private AutoSizeCompat() {
    }

    public static void autoConvertDensityOfGlobal(Resources resources) {
        AutoSizeConfig config = AutoSizeConfig.getInstance();
        float density = config.getTargetDensity();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        metrics.density = density;
        metrics.densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
        metrics.scaledDensity = density * (config.getInitScaledDensity() / config.getInitDensity());
        // TypedValue turns mm into px as value * xdpi / 25.4: one mm becomes one design unit.
        metrics.xdpi = density * 25.4f;
    }
}
