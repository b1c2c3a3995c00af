/*
 * Event wrapping one int event type in a public, non-final field.
 */
package cn.calnovo.karaoke.box.model.event;

public class EventRecorder {
    public int mEventType;

    public EventRecorder(int eventType) {
        this.mEventType = eventType;
    }
}
