/*
 * Same result-list wrapper as the menu bean; each ResultDTO adds the image fields imgurl and
 * ottPic to the id, names, ns and type.
 */
package cn.calnovo.karaoke.box.model.net;

import java.util.List;

/**
 * Items of one song category menu.
 */
public class MusicCategoryItemBean {
    public List<ResultDTO> result;

    public static class ResultDTO {
        public String id;
        public String imgurl;
        public String leikeName;
        public String name;
        public String ns;
        public String ottPic;
        public String type;
    }
}
