package com.calnovo.epg.model;

/**
 * Look of a "tabs" tile (sizes in mm, colours as "#RRGGBB" text).
 */
public class EpgTabStyle {
    public int tabTextSize;
    public String tabTextColor;
    public String tabTextSelectColor;
    public String listStyle;
    /** Height of the list under the tabs; 0 means the rest of the item under the tab bar. */
    public int listHeight;
    public String listBackground;
    public int tabHeight;
    public String needMore;
    public String tabBackground;
    public boolean tabAdjust;
    public int indicatorWidth;
    public int indicatorHeight;
    public int indicatorSpace;
    public int indicatorRadius;
    public GradientColor gradientColor;

    public int getTabTextSize() {
        return tabTextSize;
    }

    public String getTabTextColor() {
        return tabTextColor;
    }

    public String getTabTextSelectColor() {
        return tabTextSelectColor;
    }

    public String getListStyle() {
        return listStyle;
    }

    /** The list height, or when none is set what is left of itemHeight below the tab bar. */
    public int getListHeight(int itemHeight) {
        return listHeight > 0 ? listHeight : Math.max(0, itemHeight - tabHeight);
    }

    public String getListBackground() {
        return listBackground;
    }

    public int getTabHeight() {
        return tabHeight;
    }

    public String getNeedMore() {
        return needMore;
    }

    public String getTabBackground() {
        return tabBackground;
    }

    public boolean isTabAdjust() {
        return tabAdjust;
    }

    public int getIndicatorWidth() {
        return indicatorWidth;
    }

    public int getIndicatorHeight() {
        return indicatorHeight;
    }

    public int getIndicatorSpace() {
        return indicatorSpace;
    }

    public int getIndicatorRadius() {
        return indicatorRadius;
    }

    public GradientColor getGradientColor() {
        return gradientColor;
    }

    public static class GradientColor {
        public String startColor;
        public String endColor;

        public String getStartColor() {
            return startColor;
        }

        public String getEndColor() {
            return endColor;
        }
    }
}
