package cn.calnovo.karaoke.box.model.event;

/**
 * User info changed or was fetched; mActionFrom names the request that fetched it.
 */
public class EventUserInfo {
    public int mEventType;
    public String mActionFrom;

    public EventUserInfo(int eventType) {
        this.mEventType = eventType;
    }

    public EventUserInfo(int eventType, String actionFrom) {
        this.mEventType = eventType;
        this.mActionFrom = actionFrom;
    }
}
