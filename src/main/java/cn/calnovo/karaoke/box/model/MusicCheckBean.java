/*
 * Request body holding the serial numbers whose usability is checked; the constructor and setter
 * store the given array as is, with no copy.
 */
package cn.calnovo.karaoke.box.model;

/**
 * Body of music/check/usable: the serial numbers to check.
 */
public class MusicCheckBean {
    private String[] serialNos;

    public MusicCheckBean() {
    }

    public MusicCheckBean(String[] serialNos) {
        this.serialNos = serialNos;
    }

    public String[] getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(String[] serialNos) {
        this.serialNos = serialNos;
    }
}
