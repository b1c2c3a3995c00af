package com.calnovo.epg.view.pager2banner.trans;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * Banner pages shrink as they move away from the centre: the middle page at full size, its
 * neighbours down to MIN_SCALE.
 */
public class ScaleInTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85F;

    @Override
    public void transformPage(@NonNull View page, float position) {
        float offset = Math.min(1F, Math.abs(position));
        float scale = 1F - (1F - MIN_SCALE) * offset;
        page.setPivotX(position < 0 ? page.getWidth() : 0F);
        page.setPivotY(page.getHeight() / 2F);
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
