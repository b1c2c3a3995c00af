/*
 * Wraps the menu list in a result field; each MusicCategoryMenu holds five public strings, and
 * result stays null when it is never set.
 */
package cn.calnovo.karaoke.box.model.net;

import java.util.List;

/**
 * Menus of a song category page.
 */
public class MusicCategoryBean {
    public List<MusicCategoryMenu> result;

    public static class MusicCategoryMenu {
        public String id;
        public String leikeName;
        public String name;
        public String ns;
        public String type;
    }
}
