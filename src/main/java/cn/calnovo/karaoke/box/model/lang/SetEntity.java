package cn.calnovo.karaoke.box.model.lang;

/**
 * One item of the settings grid.
 */
public class SetEntity {
    public String title;
    public String subtitle;
    public int resId;
    public int bgId;
}
