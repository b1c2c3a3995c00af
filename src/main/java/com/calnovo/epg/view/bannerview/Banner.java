package com.calnovo.epg.view.bannerview;

/**
 * Callbacks of the banner tile.
 */
public final class Banner {
    private Banner() {
    }

    /** OK on a banner image; position indexes the banner's image group. */
    public interface OnBannerClickListener {
        void onBannerClick(int position);
    }
}
