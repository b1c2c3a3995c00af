/*
 * Event carrying one int type, set by its only constructor.
 */
package cn.calnovo.karaoke.box.model.event;

public class EventLooPlay {

    public EventLooPlay(int type) {
        this.type = type;
    }

    public int type = 1;
}
