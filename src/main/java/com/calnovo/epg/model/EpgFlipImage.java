package com.calnovo.epg.model;

import java.util.List;

/**
 * Child data of a "flipImage" tile: the images it turns through and how (switchStyle "right" or
 * left, switchTime in ms).
 */
public class EpgFlipImage {
    public List<ImageGroupBean> imageGroup;
    public FlipStyleBean flipStyle;

    public static class ImageGroupBean {
        public String image;
        public String focusImage;
        public TargetBean target;
    }

    public static class FlipStyleBean {
        public String switchStyle;
        public int switchTime;
    }
}
