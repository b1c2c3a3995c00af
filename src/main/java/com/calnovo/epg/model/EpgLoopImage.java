/*
 * Plain holder for a loop image tile's data; the fields are public and the getters only return
 * them, with no checks on switchStyle or switchTime.
 */
package com.calnovo.epg.model;

import java.util.List;

/**
 * Child data of a "loopImage" tile: the images it rolls through and how (switchStyle "horizontal"
 * or vertical, switchTime in ms).
 */
public class EpgLoopImage {
    public List<ImageGroupBean> imageGroup;
    public RollStyleBean rollStyle;

    public List<ImageGroupBean> getImageGroup() {
        return imageGroup;
    }

    public RollStyleBean getRollStyle() {
        return rollStyle;
    }

    /**
     * A nested type of its own, apart from the flip and banner image entries, though it holds the
     * same image, focus image and target fields.
     */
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

    public static class RollStyleBean {
        public String switchStyle;
        public int switchTime;

        public String getSwitchStyle() {
            return switchStyle;
        }

        public int getSwitchTime() {
            return switchTime;
        }
    }
}
