/*
 * Event carrying one boolean that the constructor fixes and getEnable reads back; no setter
 * changes it.
 */
package cn.calnovo.karaoke.box.model.event;

public class EventPushEnableChange {
    private boolean enable;

    public EventPushEnableChange(boolean enable) {
        this.enable = enable;
    }

    public boolean getEnable() {
        return enable;
    }
}
