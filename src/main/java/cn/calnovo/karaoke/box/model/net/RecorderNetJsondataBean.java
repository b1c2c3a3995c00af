package cn.calnovo.karaoke.box.model.net;

import java.util.List;

/**
 * A page of the user's uploaded recordings.
 */
public class RecorderNetJsondataBean {
    public List<Sound> result;

    public static class Sound {
        public String uid;
        public String serialNo;
        public long createTime;
    }
}
