/*
 * Describes one stack entry as nested plain beans. There is an item id and name, a StackStyle made
 * of a stackType string, a Title and a Content, and a Target holding a target type plus a page
 * code and name. Title and Content each place themselves through the same Coordinate shape of x,
 * y, w and h, and Content also carries a main image, a list of extra images and a corner value.
 * Every class uses only the default constructor and plain getters and setters, so nested objects
 * stay null until something sets them.
 */
package com.calnovo.epg.model;

import java.util.List;

public class EpgStack {

    private String itemId;
    private String name;
    private StackStyle stackStyle;
    private Target target;

    public String getItemId() {
        return itemId;
    }

    public String getName() {
        return name;
    }

    public StackStyle getStackStyle() {
        return stackStyle;
    }

    public Target getTarget() {
        return target;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStackStyle(StackStyle stackStyle) {
        this.stackStyle = stackStyle;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    /**
     * Used by both Title and Content. The ints default to 0 when never set, so an unset coordinate
     * reads as a zero-sized box at the origin.
     */
    public static class Coordinate {

        private int h;
        private int w;
        private int x;
        private int y;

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
    }

    /**
     * getContentImages returns the stored list itself, null if never set, so edits through it
     * change this Content.
     */
    public static class Content {

        private List<String> contentImages;
        private Coordinate coordinate;
        /**
         * A primitive int, so it reads 0 rather than null when never set.
         */
        private int corner;
        private String image;

        public List<String> getContentImages() {
            return contentImages;
        }

        public Coordinate getCoordinate() {
            return coordinate;
        }

        public int getCorner() {
            return corner;
        }

        public String getImage() {
            return image;
        }

        public void setContentImages(List<String> contentImages) {
            this.contentImages = contentImages;
        }

        public void setCoordinate(Coordinate coordinate) {
            this.coordinate = coordinate;
        }

        public void setCorner(int corner) {
            this.corner = corner;
        }

        public void setImage(String image) {
            this.image = image;
        }
    }

    public static class Title {

        private Coordinate coordinate;
        private String image;

        public Coordinate getCoordinate() {
            return coordinate;
        }

        public String getImage() {
            return image;
        }

        public void setCoordinate(Coordinate coordinate) {
            this.coordinate = coordinate;
        }

        public void setImage(String image) {
            this.image = image;
        }
    }

    /**
     * Groups the stack's type string with its title and content placement. Any of the three may be
     * null until set.
     */
    public static class StackStyle {

        /**
         * Four public static Strings kept beside stackType. They are not final, so any code can
         * reassign one and every later reader sees the new value.
         */
        public static String STACK_TYPE_ORDERED = "ordered";
        public static String STACK_TYPE_HISTORY = "history";
        public static String STACK_TYPE_FAV_SONG = "fav_song";
        public static String STACK_TYPE_FAV_SINGER = "fav_singer";

        private Content content;
        private String stackType;
        private Title title;

        public Content getContent() {
            return content;
        }

        public String getStackType() {
            return stackType;
        }

        public Title getTitle() {
            return title;
        }

        public void setContent(Content content) {
            this.content = content;
        }

        public void setStackType(String stackType) {
            this.stackType = stackType;
        }

        public void setTitle(Title title) {
            this.title = title;
        }
    }

    /**
     * Page code and page name strings, both null until set.
     */
    public static class TargetData {

        private String pageCode;
        private String pageName;

        public String getPageCode() {
            return pageCode;
        }

        public String getPageName() {
            return pageName;
        }

        public void setPageCode(String pageCode) {
            this.pageCode = pageCode;
        }

        public void setPageName(String pageName) {
            this.pageName = pageName;
        }
    }

    /**
     * targetType and targetData are set independently; nothing here checks that the data matches
     * the type or that either one is present.
     */
    public static class Target {

        private TargetData targetData;
        private String targetType;

        public TargetData getTargetData() {
            return targetData;
        }

        public String getTargetType() {
            return targetType;
        }

        public void setTargetData(TargetData targetData) {
            this.targetData = targetData;
        }

        public void setTargetType(String targetType) {
            this.targetType = targetType;
        }
    }
}
