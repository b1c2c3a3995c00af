package cn.calnovo.karaoke.box.model.net;

import java.util.List;

/**
 * Answer of favorite/mediaList: the collected song lists; type 3 is a list of the user's own.
 */
public class SongListBean {
    public int status;
    public String msg;
    public SongListDate data;

    public static class SongListDate {
        public boolean lastPage;
        public List<SongListResult> result;
    }

    public static class SongListResult {
        public String uuid;
        public String name;
        public int type;
        public Target target;
    }

    public static class Target {
        public String ns;
        public String type;
        public String id;
    }
}
