package com.calnovo.epg.model;

import java.util.List;

/**
 * Child data of a banner tile: its images, each with the target it opens, and the banner style.
 */
public class EpgBannerImage {
    public List<ImageGroupBean> imageGroup;
    public EpgBannerStyle bannerStyle;

    public List<ImageGroupBean> getImageGroup() {
        return imageGroup;
    }

    public EpgBannerStyle getBannerStyle() {
        return bannerStyle;
    }

    public static class ImageGroupBean {
        public String image;
        public String focusImage;
        public TargetBean target;

        public String getImage() {
            return image;
        }

        public String getFocusImage() {
            return focusImage;
        }

        public TargetBean getTarget() {
            return target;
        }
    }
}
