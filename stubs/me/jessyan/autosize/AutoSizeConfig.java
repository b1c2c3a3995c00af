/* Stand-in for AutoSize (me.jessyan.autosize): only the members this project calls. */
package me.jessyan.autosize;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import me.jessyan.autosize.utils.ScreenUtils;

/**
 * The design size (manifest meta-data design_width_in_dp / design_height_in_dp, 1920 x 1080 when
 * absent) and the screen size, read on first use.
 */
public final class AutoSizeConfig {
    private static volatile AutoSizeConfig instance;

    private final Application application;
    private int designWidthInDp = 1920;
    private int designHeightInDp = 1080;
    private int screenWidth;
    private int screenHeight;
    private boolean baseOnWidth = true;
    private float initDensity;
    private float initScaledDensity;

    private AutoSizeConfig(Application context) {
        application = context;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null) {
                designWidthInDp = meta.getInt("design_width_in_dp", designWidthInDp);
                designHeightInDp = meta.getInt("design_height_in_dp", designHeightInDp);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        int[] size = ScreenUtils.getScreenSize(context);
        screenWidth = size[0];
        screenHeight = size[1];
        initDensity = context.getResources().getDisplayMetrics().density;
        initScaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static AutoSizeConfig getInstance() {
        if (instance == null) {
            synchronized (AutoSizeConfig.class) {
                if (instance == null) {
                    // This stub builds the instance on first use from the running application and
                    // reads the design size and screen size right away; in AutoSize, getInstance()
                    // returns an empty instance, which init(Application) fills, and the library
                    // calls init itself when the app starts.
                    instance = new AutoSizeConfig(currentApplication());
                }
            }
        }
        return instance;
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application to read the design size from", e);
        }
    }

    public Application getApplication() {
        return application;
    }

    public int getDesignWidthInDp() {
        return designWidthInDp;
    }

    public int getDesignHeightInDp() {
        return designHeightInDp;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public boolean isBaseOnWidth() {
        return baseOnWidth;
    }

    public AutoSizeConfig setBaseOnWidth(boolean baseOnWidth) {
        this.baseOnWidth = baseOnWidth;
        return this;
    }

    public float getInitDensity() {
        return initDensity;
    }

    public float getInitScaledDensity() {
        return initScaledDensity;
    }

    /** Screen pixels per design unit, along the side the layout is based on. */
    public float getTargetDensity() {
        return baseOnWidth ? (float) screenWidth / designWidthInDp : (float) screenHeight / designHeightInDp;
    }
}
