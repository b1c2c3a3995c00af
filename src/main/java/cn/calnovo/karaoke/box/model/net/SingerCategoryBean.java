/*
 * Holds the list of singer categories, each with its own ns, type and id next to its display
 * names, all kept in plain getters and setters.
 */
package cn.calnovo.karaoke.box.model.net;

import java.util.List;

/**
 * Singer categories (by region, sex...).
 */
public class SingerCategoryBean {
    /**
     * This stays null when the answer has no result, so callers must check it before iterating.
     */
    private List<SingerCategoryData> result;

    public List<SingerCategoryData> getResult() {
        return result;
    }

    public void setResult(List<SingerCategoryData> result) {
        this.result = result;
    }

    /**
     * A single category, whose ns, type and id have the same shape as the arguments
     * SingerDetailPresenter.loadSingers takes to load a category's singers.
     */
    public static class SingerCategoryData {
        private String id;
        private String leikeName;
        private String name;
        private String ns;
        private String type;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getLeikeName() {
            return leikeName;
        }

        public void setLeikeName(String leikeName) {
            this.leikeName = leikeName;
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
    }
}
