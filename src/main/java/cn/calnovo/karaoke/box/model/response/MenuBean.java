/*
 * Holds one page of menu items and a firstPage flag; each item carries the ns, type and id of what
 * it opens, along with its names, a picture and a background.
 */
package cn.calnovo.karaoke.box.model.response;

import java.util.List;

/**
 * One page of menus (albums, banners) of a category.
 */
public class MenuBean {
    /**
     * This is null when the answer has no result, so callers must check it before iterating.
     */
    private List<MenuItemBean> result;
    /**
     * This is a primitive, so an answer without it reads as false.
     */
    private boolean firstPage;

    public List<MenuItemBean> getResult() {
        return result;
    }

    public void setResult(List<MenuItemBean> result) {
        this.result = result;
    }

    public boolean isFirstPage() {
        return firstPage;
    }

    public void setFirstPage(boolean firstPage) {
        this.firstPage = firstPage;
    }

    /**
     * Each entry's ns, type and id form the same triple that AppContext.songListArgs puts under
     * MESSAGE_NS, MESSAGE_TYPE and MESSAGE_ID.
     */
    public static class MenuItemBean {
        private String id;
        private String name;
        private String ns;
        private String type;
        private String leikeName;
        private String ottPic3;
        /**
         * Unlike the other fields, this one is public and has no accessors, so it is read and
         * written directly.
         */
        public String background;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNs() {
            return ns;
        }

        public void setNs(String ns) {
            this.ns = ns;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getLeikeName() {
            return leikeName;
        }

        public void setLeikeName(String leikeName) {
            this.leikeName = leikeName;
        }

        public String getOttPic3() {
            return ottPic3;
        }

        public void setOttPic3(String ottPic3) {
            this.ottPic3 = ottPic3;
        }
    }
}
