package cn.calnovo.karaoke.box.model.event;

/**
 * Shows (type 0) or hides the small flag icon in the title bar.
 */
public class EventLittleFlag {
    public int mEventType;
    public int iconResId;

    public EventLittleFlag(int eventType, int iconResId) {
        this.mEventType = eventType;
        this.iconResId = iconResId;
    }
}
