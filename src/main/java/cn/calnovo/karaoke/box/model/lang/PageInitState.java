package cn.calnovo.karaoke.box.model.lang;

/**
 * What the launch intent asked for: the function ("openPage", "openVideo"...) and whether a
 * page was opened for it.
 */
public class PageInitState {
    public String function;
    public boolean isAttach;
}
