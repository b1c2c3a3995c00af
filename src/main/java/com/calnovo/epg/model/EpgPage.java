/*
 * Holds one page's layout description as plain mutable beans: page-wide text, colour, spacing and
 * background settings, plus a list of ItemsBean entries. Each entry carries its own position
 * rectangle, focus styling, corner and scale settings and an optional child payload. Values go in
 * through setters or public fields and come back unchanged, with two exceptions: getBottomBlank
 * clamps its value and stores the result, and getCv turns null into an empty string.
 * ItemsBean.clone gives each copy its own layout, scale and corner objects, while NameSrc and
 * FocusColor offer shallow copies of their two strings.
 */
package com.calnovo.epg.model;

import java.util.List;

/**
 * No constructor is declared, so fields start at Java defaults (null references, 0 ints, false
 * booleans) until a setter or a deserializer fills them.
 */
public class EpgPage {

    private String screenId;
    private String ns;
    private String name;
    private String textColorDefault;
    private String textColorSelected;
    private int textSize;
    /**
     * The field is named isBold but its accessors are isBold() and setBold(), so under JavaBean
     * naming the property is bold, not isBold.
     */
    private boolean isBold;
    /**
     * Unlike bottomBlank, topBlank has no clamp in its getter, so any int, negatives included,
     * comes back as stored.
     */
    private int topBlank;
    private int bottomBlank;
    private String id;
    private String bgImage;
    private String type;
    /**
     * Stored and returned as the same list reference, so it may be null when never set, and
     * changes a caller makes to the returned list show up in this page.
     */
    private List<ItemsBean> items;
    private BackColorStyle bgColor;//背景渐变色
    private NameSrc nameSrc;
    private FocusColor focusColor;//焦点渐变色
    /**
     * May be null here; getCv hides that from readers.
     */
    private String cv;

    private boolean focus;

    /**
     * Two public String fields read and written directly, with no accessors. A shallow clone is
     * enough to give an independent copy because String is immutable.
     */
    public static class NameSrc implements Cloneable {
        public String defaultSrc;
        public String selectedSrc;

        @Override
        public NameSrc clone() {
            // Object.clone does not throw here because the class implements Cloneable, so the
            // empty catch and the null return after it are not reached in practice.
            try {
                return (NameSrc) super.clone();
            } catch (CloneNotSupportedException e) {
            }
            return null;
        }
    }

    public BackColorStyle getBgColor() {
        return bgColor;
    }

    public String getBgImage() {
        return bgImage;
    }

    /**
     * Clamps to the range 0..260 and writes the clamped value back into the field, so reading
     * changes state. For example, setBottomBlank(300) then getBottomBlank() returns 260 and leaves
     * 260 stored, and setBottomBlank(-5) reads back as 0. Until this getter runs, the field and
     * toString still hold the raw value.
     */
    public int getBottomBlank() {
        if (bottomBlank < 0) {
            bottomBlank = 0;
        }
        if (bottomBlank > 260) {
            bottomBlank = 260;
        }
        return bottomBlank;
    }

    /**
     * Returns "" when cv was never set or was set to null, otherwise the stored string, so callers
     * can call String methods on the result without a null check.
     */
    public String getCv() {
        return null == cv ? "" : cv;
    }

    public FocusColor getFocusColor() {
        return focusColor;
    }

    public String getId() {
        return id;
    }

    public List<ItemsBean> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored object itself; callers that want to edit a private copy should use
     * NameSrc.clone first.
     */
    public NameSrc getNameSrc() {
        return nameSrc;
    }

    public String getNs() {
        return ns;
    }

    public String getScreenId() {
        return screenId;
    }

    public String getTextColorDefault() {
        return textColorDefault;
    }

    public String getTextColorSelected() {
        return textColorSelected;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getTopBlank() {
        return topBlank;
    }

    public String getType() {
        return type;
    }

    public boolean isBold() {
        return isBold;
    }

    public boolean isFocus() {
        return focus;
    }

    public void setBgColor(BackColorStyle bgColor) {
        this.bgColor = bgColor;
    }

    public void setBgImage(String bgImage) {
        this.bgImage = bgImage;
    }

    public void setBold(boolean bold) {
        isBold = bold;
    }

    public void setBottomBlank(int bottomBlank) {
        this.bottomBlank = bottomBlank;
    }

    public void setCv(String cv) {
        this.cv = cv;
    }

    public void setFocus(boolean focus) {
        this.focus = focus;
    }

    public void setFocusColor(FocusColor focusColor) {
        this.focusColor = focusColor;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setItems(List<ItemsBean> items) {
        this.items = items;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameSrc(NameSrc nameSrc) {
        this.nameSrc = nameSrc;
    }

    public void setNs(String ns) {
        this.ns = ns;
    }

    public void setScreenId(String screenId) {
        this.screenId = screenId;
    }

    public void setTextColorDefault(String textColorDefault) {
        this.textColorDefault = textColorDefault;
    }

    public void setTextColorSelected(String textColorSelected) {
        this.textColorSelected = textColorSelected;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setTopBlank(int topBlank) {
        this.topBlank = topBlank;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Reads fields directly instead of through getters. bottomBlank therefore appears clamped only
     * after getBottomBlank has run once, and bgColor, cv and focus are left out. Each entry of
     * items prints through ItemsBean.toString.
     */
    @Override
    public String toString() {
        return "EpgPage{" +
                "screenId='" + screenId + '\'' +
                ", ns='" + ns + '\'' +
                ", name='" + name + '\'' +
                ", textColorDefault='" + textColorDefault + '\'' +
                ", textColorSelected='" + textColorSelected + '\'' +
                ", textSize=" + textSize +
                ", isBold=" + isBold +
                ", topBlank=" + topBlank +
                ", bottomBlank=" + bottomBlank +
                ", id='" + id + '\'' +
                ", bgImage='" + bgImage + '\'' +
                ", type='" + type + '\'' +
                ", items=" + items +
                ", nameSrc=" + nameSrc +
                ", focusColor=" + focusColor +
                '}';
    }

    /**
     * Start and end colour strings as public fields. Because both are immutable Strings, the
     * shallow clone yields a fully independent object.
     */
    public static class FocusColor implements Cloneable {

        public String endColor;
        public String startColor;

        @Override
        public FocusColor clone() {
            try {
                return (FocusColor) super.clone();
            } catch (CloneNotSupportedException e) {
            }
            return null;
        }
    }

    /**
     * One entry in the page's items list, holding its placement, focus and edge flags, images and
     * styling. Fields start at defaults (0, false, null) except positionInViewGroup, and only the
     * three sub-objects handled in clone are copied separately.
     */
    public static class ItemsBean implements Cloneable {


        /**
         * Stored as an int, not a boolean; the shown code only stores and returns it and gives
         * particular values no meaning.
         */
        private int focusable;
        /**
         * A single colour string, kept apart from the focusGradientColor array below and from the
         * page-level FocusColor type.
         */
        private String focusColor;

        private boolean isLeft;
        private boolean isRight;
        private boolean isTopBoundary;
        private boolean isLeftBoundary;
        private boolean isRightBoundary;
        private boolean vipSpecial;

        private String cardId;
        private boolean defaultFocusable;
        private int borderWidth;//边框宽度
        private CornerStyleBean cornerStyle;//边框圆角
        private ScaleRatioBean scaleRatio;//缩放倍数
        private LayoutBean layout;
        private String focusImage;
        private String selectedImage;
        private String backImage;
        private ChildItemBean childItem;
        /**
         * clone copies only this array reference, so writing an element through a copy's array
         * changes the original's array too.
         */
        private String[] focusGradientColor; //焦点渐变色
        private boolean isBlockColor;

        /**
         * Public and starting at -1 before any index is assigned. clone copies the current value,
         * so a copy keeps the source's index until someone resets it.
         */
        public int positionInViewGroup = -1;//在viewGroup中的index 索引



        /**
         * super.clone copies every field shallowly. cornerStyle, scaleRatio and layout are then
         * swapped for their own clones, so editing them on a copy leaves the source alone.
         * childItem, the focusGradientColor array and the strings stay shared. For example,
         * copy.getLayout().setX(10) keeps the original's x, but copy.getChildItem().setData("a")
         * changes both.
         */
        @Override
        public ItemsBean clone() {
            try {
                ItemsBean itemsBean = (ItemsBean) super.clone();
                // Each null check keeps a missing sub-object null in the copy instead of throwing
                // when clone is called on it.
                if (null != this.cornerStyle) {
                    itemsBean.cornerStyle = this.cornerStyle.clone();
                }
                if (null != this.scaleRatio) {
                    itemsBean.scaleRatio = this.scaleRatio.clone();
                }
                if (null != this.layout) {
                    itemsBean.layout = this.layout.clone();
                }
                return itemsBean;
            } catch (CloneNotSupportedException e) {
            }
            return null;
        }

        public String getBackImage() {
            return backImage;
        }

        public int getBorderWidth() {
            return borderWidth;
        }

        public String getCardId() {
            return cardId;
        }

        public ChildItemBean getChildItem() {
            return childItem;
        }

        public CornerStyleBean getCornerStyle() {
            return cornerStyle;
        }

        public String getFocusColor() {
            return focusColor;
        }

        public String[] getFocusGradientColor() {
            return focusGradientColor;
        }

        public String getFocusImage() {
            return focusImage;
        }

        public int getFocusable() {
            return focusable;
        }

        public LayoutBean getLayout() {
            return layout;
        }

        public ScaleRatioBean getScaleRatio() {
            return scaleRatio;
        }

        public String getSelectedImage() {
            return selectedImage;
        }

        public boolean isBlockColor() {
            return isBlockColor;
        }

        public boolean isDefaultFocusable() {
            return defaultFocusable;
        }

        public boolean isLeft() {
            return isLeft;
        }

        public boolean isLeftBoundary() {
            return isLeftBoundary;
        }

        public boolean isRight() {
            return isRight;
        }

        public boolean isRightBoundary() {
            return isRightBoundary;
        }

        public boolean isTopBoundary() {
            return isTopBoundary;
        }

        public boolean isVipSpecial() {
            return vipSpecial;
        }

        public void setBackImage(String backImage) {
            this.backImage = backImage;
        }

        public void setBlockColor(boolean blockColor) {
            isBlockColor = blockColor;
        }

        public void setBorderWidth(int borderWidth) {
            this.borderWidth = borderWidth;
        }

        public void setCardId(String cardId) {
            this.cardId = cardId;
        }

        public void setChildItem(ChildItemBean childItem) {
            this.childItem = childItem;
        }

        public void setCornerStyle(CornerStyleBean cornerStyle) {
            this.cornerStyle = cornerStyle;
        }

        public void setDefaultFocusable(boolean defaultFocusable) {
            this.defaultFocusable = defaultFocusable;
        }

        public void setFocusColor(String focusColor) {
            this.focusColor = focusColor;
        }

        public void setFocusGradientColor(String[] focusGradientColor) {
            this.focusGradientColor = focusGradientColor;
        }

        public void setFocusImage(String focusImage) {
            this.focusImage = focusImage;
        }

        public void setFocusable(int focusable) {
            this.focusable = focusable;
        }

        public void setLayout(LayoutBean layout) {
            this.layout = layout;
        }

        public void setLeft(boolean left) {
            isLeft = left;
        }

        public void setLeftBoundary(boolean leftBoundary) {
            isLeftBoundary = leftBoundary;
        }

        public void setRight(boolean right) {
            isRight = right;
        }

        public void setRightBoundary(boolean rightBoundary) {
            isRightBoundary = rightBoundary;
        }

        public void setScaleRatio(ScaleRatioBean scaleRatio) {
            this.scaleRatio = scaleRatio;
        }

        public void setSelectedImage(String selectedImage) {
            this.selectedImage = selectedImage;
        }

        public void setTopBoundary(boolean topBoundary) {
            isTopBoundary = topBoundary;
        }

        public void setVipSpecial(boolean vipSpecial) {
            this.vipSpecial = vipSpecial;
        }

        /**
         * Lists only some fields: focusImage, selectedImage, borderWidth, vipSpecial,
         * focusGradientColor and isBlockColor are left out. cornerStyle prints in Object's default
         * class-and-hash form because CornerStyleBean has no toString.
         */
        @Override
        public String toString() {
            return "ItemsBean{" +
                    "focusable=" + focusable +
                    ", isLeft=" + isLeft +
                    ", isRight=" + isRight +
                    ", isTopBoundary=" + isTopBoundary +
                    ", isLeftBoundary=" + isLeftBoundary +
                    ", isRightBoundary=" + isRightBoundary +
                    ", focusColor='" + focusColor + '\'' +
                    ", cardId='" + cardId + '\'' +
                    ", defaultFocusable=" + defaultFocusable +
                    ", cornerStyle=" + cornerStyle +
                    ", scaleRatio=" + scaleRatio +
                    ", layout=" + layout +
                    ", backImage='" + backImage + '\'' +
                    ", childItem=" + childItem +
                    ", positionInViewGroup=" + positionInViewGroup +
                    '}';
        }

        /**
         * Not Cloneable, so ItemsBean.clone shares one instance between a source and its copy. It
         * holds a type string and a raw data string.
         */
        public static class ChildItemBean {

            private String childType;
            private String data;
            /**
             * Public untyped slot with no accessor; toString leaves it out, and any object placed
             * here is shared by cloned items along with this ChildItemBean.
             */
            public Object dataObject;


            public String getChildType() {
                return childType;
            }

            public String getData() {
                return data;
            }

            public void setChildType(String childType) {
                this.childType = childType;
            }

            public void setData(String data) {
                this.data = data;
            }

            @Override
            public String toString() {
                return "ChildItemBean{" +
                        "childType='" + childType + '\'' +
                        ", data='" + data + '\'' +
                        '}';
            }
        }

        /**
         * Position and size as four ints that default to 0. Because every field is primitive, the
         * shallow clone gives a fully independent copy.
         */
        public static class LayoutBean implements Cloneable {


            private int x;
            private int y;
            private int w;
            private int h;

            @Override
            public LayoutBean clone() {
                try {
                    return (LayoutBean) super.clone();
                } catch (CloneNotSupportedException e) {
                }
                return null;
            }

            public int getH() {
                return h;
            }

            public int getW() {
                return w;
            }

            public int getX() {
                return x;
            }

            public int getY() {
                return y;
            }

            public void setH(int h) {
                this.h = h;
            }

            public void setW(int w) {
                this.w = w;
            }

            public void setX(int x) {
                this.x = x;
            }

            public void setY(int y) {
                this.y = y;
            }

            @Override
            public String toString() {
                return "LayoutBean{" +
                        "x=" + x +
                        ", y=" + y +
                        ", w=" + w +
                        ", h=" + h +
                        '}';
            }
        }

        /**
         * Two float ratios and an int animationTime, each 0 when never set. All fields are
         * primitive, so the shallow clone fully separates a copy from its source.
         */
        public static class ScaleRatioBean implements Cloneable {

            private int animationTime;
            private float xRatio;
            private float yRatio;

            @Override
            public ScaleRatioBean clone() {
                try {
                    return (ScaleRatioBean) super.clone();
                } catch (CloneNotSupportedException e) {
                }
                return null;
            }

            public int getAnimationTime() {
                return animationTime;
            }

            public float getXRatio() {
                return xRatio;
            }

            public float getYRatio() {
                return yRatio;
            }

            public void setAnimationTime(int animationTime) {
                this.animationTime = animationTime;
            }

            public void setXRatio(float xRatio) {
                this.xRatio = xRatio;
            }

            public void setYRatio(float yRatio) {
                this.yRatio = yRatio;
            }

            @Override
            public String toString() {
                return "ScaleRatioBean{" +
                        "animationTime=" + animationTime +
                        ", xRatio=" + xRatio +
                        ", yRatio=" + yRatio +
                        '}';
            }
        }

        /**
         * A corner position string and an int radius. A shallow clone suffices because String is
         * immutable. With no toString override, it prints in Object's default form inside
         * ItemsBean.toString.
         */
        public static class CornerStyleBean implements Cloneable {

            private String cornerPosition;
            private int cornerRadius;

            @Override
            public CornerStyleBean clone() {
                try {
                    return (CornerStyleBean) super.clone();
                } catch (CloneNotSupportedException e) {
                }
                return null;
            }

            public String getCornerPosition() {
                return cornerPosition;
            }

            public int getCornerRadius() {
                return cornerRadius;
            }

            public void setCornerPosition(String cornerPosition) {
                this.cornerPosition = cornerPosition;
            }

            public void setCornerRadius(int cornerRadius) {
                this.cornerRadius = cornerRadius;
            }
        }
    }
}
