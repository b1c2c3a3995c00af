/*
 * Event whose only payload is an int type code, set once at construction.
 */
package cn.calnovo.karaoke.box.model.event;

public class EventDialog {
    public int mEventType;

    public EventDialog(int eventType) {
        this.mEventType = eventType;
    }
}
