/*
 * Event carrying one State value; VIP is the only constant the enum declares.
 */
package cn.calnovo.karaoke.box.model.event;

public class EventStateChange {
    public enum State {
        VIP
    }

    public State state;

    public EventStateChange(State state) {
        this.state = state;
    }
}
