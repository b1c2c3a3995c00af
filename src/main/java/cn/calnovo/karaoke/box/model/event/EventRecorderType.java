package cn.calnovo.karaoke.box.model.event;

/**
 * A recording device (microphone dongle) connected or disconnected.
 */
public class EventRecorderType {
    public boolean isConnect;
    public int type;

    public EventRecorderType(boolean isConnect, int type) {
        this.isConnect = isConnect;
        this.type = type;
    }
}
