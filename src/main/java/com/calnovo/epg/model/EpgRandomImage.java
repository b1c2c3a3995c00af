package com.calnovo.epg.model;

import java.util.List;

/**
 * Child data of a "randomImage" tile: one of the images is picked on each attach; a focused image
 * may also set the full-screen background.
 */
public class EpgRandomImage {
    public List<ImageGroupBean> imageGroup;

    public static class ImageGroupBean {
        public String image;
        public String focusImage;
        public String focusFullBackground;
        public TargetBean target;
    }
}
