/*
 * Stand-in for zhy autolayout (com.zhy.autolayout.utils.AutoUtils): design pixels scaled to the
 * screen. It takes the app's one design size from AutoSize's AutoSizeConfig.
 */
package com.zhy.autolayout.utils;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import me.jessyan.autosize.AutoSizeConfig;

/**
 * Scales design values to screen pixels by the ratio of AutoSizeConfig's screen size to its design
 * size in dp, unlike zhy autolayout, which reads its design size from the manifest's meta-data; a
 * weak set of views makes auto() scale each view only once.
 */
public final class AutoUtils {
    private static final Set<View> SCALED = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    private AutoUtils() {
    }

    public static float getPercentWidth1px() {
        AutoSizeConfig config = AutoSizeConfig.getInstance();
        return (float) config.getScreenWidth() / config.getDesignWidthInDp();
    }

    public static float getPercentHeight1px() {
        AutoSizeConfig config = AutoSizeConfig.getInstance();
        return (float) config.getScreenHeight() / config.getDesignHeightInDp();
    }

    public static int getPercentWidthSize(int value) {
        return (int) (value * getPercentWidth1px());
    }

    public static int getPercentHeightSize(int value) {
        return (int) (value * getPercentHeight1px());
    }

    /** Scales the view's size, margins, padding and text size once from design pixels to screen pixels. */
    public static void auto(View view) {
        if (view == null || !SCALED.add(view)) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            if (params.width > 0) {
                params.width = getPercentWidthSize(params.width);
            }
            if (params.height > 0) {
                params.height = getPercentHeightSize(params.height);
            }
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.leftMargin = getPercentWidthSize(margins.leftMargin);
                margins.rightMargin = getPercentWidthSize(margins.rightMargin);
                margins.topMargin = getPercentHeightSize(margins.topMargin);
                margins.bottomMargin = getPercentHeightSize(margins.bottomMargin);
            }
            view.setLayoutParams(params);
        }
        view.setPadding(getPercentWidthSize(view.getPaddingLeft()), getPercentHeightSize(view.getPaddingTop()),
                getPercentWidthSize(view.getPaddingRight()), getPercentHeightSize(view.getPaddingBottom()));
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * getPercentHeight1px());
        }
    }
}
