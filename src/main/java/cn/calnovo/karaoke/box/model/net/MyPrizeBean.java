package cn.calnovo.karaoke.box.model.net;

import java.util.List;

/**
 * A page of the user's prizes.
 */
public class MyPrizeBean {
    public List<Prize> result;

    public static class Prize {
        public String prizeName;
        public String createTime;
    }
}
