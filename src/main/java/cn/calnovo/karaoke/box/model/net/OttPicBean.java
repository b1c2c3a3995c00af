package cn.calnovo.karaoke.box.model.net;

import java.util.List;

/**
 * Pictures and description of a song list; favorited 1 means collected.
 */
public class OttPicBean {
    public String background;
    public String description;
    public String ottPic2;
    public int favorited;
    public boolean hideName;
    public List<RecommendBean> recommend;

    public static class RecommendBean {
        public String name;
    }
}
