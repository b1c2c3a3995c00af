package cn.calnovo.karaoke.box.utils;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Drawable helpers for compound drawables.
 */
public final class DrawableUtils {
    private DrawableUtils() {
    }

    /**
     * A standalone copy of drawable (for a state list: the frame now showing) with its bounds set
     * to its intrinsic size, so it can be set as a compound drawable without sharing state.
     */
    public static Drawable adjustDrawable(Drawable drawable, Resources resources) {
        if (drawable == null) {
            return null;
        }
        Drawable.ConstantState state = drawable.getConstantState();
        Drawable copy = state != null ? state.newDrawable(resources).mutate() : drawable;
        copy.setBounds(0, 0, copy.getIntrinsicWidth(), copy.getIntrinsicHeight());
        return copy;
    }
}
