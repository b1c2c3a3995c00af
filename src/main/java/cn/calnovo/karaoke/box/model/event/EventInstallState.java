package cn.calnovo.karaoke.box.model.event;

/**
 * A package was installed, replaced or removed; state is the broadcast action.
 */
public class EventInstallState {
    public String state;
    public String packageName;

    public EventInstallState(String state, String packageName) {
        this.state = state;
        this.packageName = packageName;
    }
}
