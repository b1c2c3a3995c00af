package com.calnovo.epg.model;

/**
 * Look of a banner tile: item size, space and corner radius in mm, scale of the middle item,
 * auto loop with its speed, and whether an indicator shows.
 */
public class EpgBannerStyle {
    public int itemWidth;
    public int itemHeight;
    public int itemSpace;
    public int itemRadius;
    public float scaleSize = 1F;
    public boolean autoLoop;
    public float moveSpeed;
    public boolean bannerIndicator;

    public int getItemWidth() {
        return itemWidth;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public int getItemSpace() {
        return itemSpace;
    }

    public int getItemRadius() {
        return itemRadius;
    }

    public float getScaleSize() {
        return scaleSize;
    }

    public boolean isAutoLoop() {
        return autoLoop;
    }

    public float getMoveSpeed() {
        return moveSpeed;
    }

    public boolean isBannerIndicator() {
        return bannerIndicator;
    }
}
