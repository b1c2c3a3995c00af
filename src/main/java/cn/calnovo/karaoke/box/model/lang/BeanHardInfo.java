package cn.calnovo.karaoke.box.model.lang;

/**
 * The identity values kept across reinstalls (saved as JSON in preferences and on storage).
 */
public class BeanHardInfo {
    public String sn;
    public String tid;
    public String mac;
    public String random;
    public String channel;
}
