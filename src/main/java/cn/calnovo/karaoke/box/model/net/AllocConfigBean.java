/*
 * Two push settings with a getter and setter each. mpushEnabled is an int flag rather than a
 * boolean, so callers compare it to a number; mpushAllocAddr is the allocation address text.
 */
package cn.calnovo.karaoke.box.model.net;

/**
 * Push allocation settings from config/sysconfig.
 */
public class AllocConfigBean {
    private int mpushEnabled;
    private String mpushAllocAddr;

    public int getMpushEnabled() {
        return mpushEnabled;
    }

    public void setMpushEnabled(int mpushEnabled) {
        this.mpushEnabled = mpushEnabled;
    }

    public String getMpushAllocAddr() {
        return mpushAllocAddr;
    }

    public void setMpushAllocAddr(String mpushAllocAddr) {
        this.mpushAllocAddr = mpushAllocAddr;
    }
}
