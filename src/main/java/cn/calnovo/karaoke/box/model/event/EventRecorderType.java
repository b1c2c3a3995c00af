package cn.calnovo.karaoke.box.model.event;

import cn.calnovo.karaoke.box.dialog.recorder.RecorderType;

/**
 * A recording device (microphone dongle) connected or disconnected.
 */
public class EventRecorderType {
    public boolean isConnect;
    public RecorderType type;

    public EventRecorderType(boolean isConnect, RecorderType type) {
        this.isConnect = isConnect;
        this.type = type;
    }
}
