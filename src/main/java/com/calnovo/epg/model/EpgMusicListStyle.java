/*
 * Holds a music list tile's target and row look. A tile that brings no look can use
 * getDefaultParams, which builds a new params object on each call, so a caller can change the
 * result without touching other tiles. The nested params give each row state a background as
 * either an image or a BackColorStyle, for focused and unfocused rows alike.
 */
package com.calnovo.epg.model;

/**
 * Data of an EPG "musicList" tile: the song list it shows (target) and how its rows look
 * (musicListStyle). Sizes are in design millimetres, colours as #AARRGGBB text.
 */
public class EpgMusicListStyle {
    private TargetBean target;
    private EpgMusicListParams musicListStyle;

    /** The look of a tile whose data gives none: 100 mm rows on a plain background, 10 songs. */
    public static EpgMusicListParams getDefaultParams() {
        EpgMusicListParams params = new EpgMusicListParams();
        // Same as the field's own default of 100, so the height is 100 however the params are
        // built.
        params.setItemHeight(100);
        params.setItemCount(10);
        // Only count, height and focus colour are set; dividerHeight stays 0, and the background
        // images, colours, divider colour and scale ratio stay null.
        params.setItemFocusColor("#FFFFFFFF");
        return params;
    }

    public TargetBean getTarget() {
        return target;
    }

    public void setTarget(TargetBean target) {
        this.target = target;
    }

    public EpgMusicListParams getMusicListStyle() {
        return musicListStyle;
    }

    public void setMusicListStyle(EpgMusicListParams musicListStyle) {
        this.musicListStyle = musicListStyle;
    }

    public static class EpgMusicListParams {
        /**
         * Defaults to 0 when parsed data leaves it out, unlike the 10 that getDefaultParams sets.
         */
        private int itemCount;
        private int itemHeight = 100;
        private String itemFocusImage;
        private String itemDefaultBgImage;
        /**
         * Colour gradients for focused and unfocused rows; BackColorStyle.getGradualColor returns
         * null when no colour in it parses.
         */
        private BackColorStyle itemFocusBgColor;
        private BackColorStyle itemDefaultBgColor;
        private String itemFocusColor;
        private String dividerColor;
        private int dividerHeight;
        /**
         * Reuses the scale ratio type of an EPG page item rather than a type of its own.
         */
        private EpgPage.ItemsBean.ScaleRatioBean scaleRatio;

        public int getItemCount() {
            return itemCount;
        }

        public void setItemCount(int itemCount) {
            this.itemCount = itemCount;
        }

        public int getItemHeight() {
            return itemHeight;
        }

        public void setItemHeight(int itemHeight) {
            this.itemHeight = itemHeight;
        }

        public String getItemFocusImage() {
            return itemFocusImage;
        }

        public void setItemFocusImage(String itemFocusImage) {
            this.itemFocusImage = itemFocusImage;
        }

        public String getItemDefaultBgImage() {
            return itemDefaultBgImage;
        }

        public void setItemDefaultBgImage(String itemDefaultBgImage) {
            this.itemDefaultBgImage = itemDefaultBgImage;
        }

        public BackColorStyle getItemFocusBgColor() {
            return itemFocusBgColor;
        }

        public void setItemFocusBgColor(BackColorStyle itemFocusBgColor) {
            this.itemFocusBgColor = itemFocusBgColor;
        }

        public BackColorStyle getItemDefaultBgColor() {
            return itemDefaultBgColor;
        }

        public void setItemDefaultBgColor(BackColorStyle itemDefaultBgColor) {
            this.itemDefaultBgColor = itemDefaultBgColor;
        }

        public String getItemFocusColor() {
            return itemFocusColor;
        }

        public void setItemFocusColor(String itemFocusColor) {
            this.itemFocusColor = itemFocusColor;
        }

        public String getDividerColor() {
            return dividerColor;
        }

        public void setDividerColor(String dividerColor) {
            this.dividerColor = dividerColor;
        }

        public int getDividerHeight() {
            return dividerHeight;
        }

        public void setDividerHeight(int dividerHeight) {
            this.dividerHeight = dividerHeight;
        }

        public EpgPage.ItemsBean.ScaleRatioBean getScaleRatio() {
            return scaleRatio;
        }

        public void setScaleRatio(EpgPage.ItemsBean.ScaleRatioBean scaleRatio) {
            this.scaleRatio = scaleRatio;
        }
    }
}
