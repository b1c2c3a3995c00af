package cn.calnovo.karaoke.box.model.event;

/**
 * Progress of a configuration action, such as ACTION_UPDATE_APPLICATION or ACTION_UHD_SET.
 */
public class EventConfig {
    public String mEventAction;
    public int mEventState;
    public boolean hasUpdate;

    public EventConfig(String action, int state) {
        this.mEventAction = action;
        this.mEventState = state;
    }

    public EventConfig(String action, int state, boolean hasUpdate) {
        this(action, state);
        this.hasUpdate = hasUpdate;
    }
}
