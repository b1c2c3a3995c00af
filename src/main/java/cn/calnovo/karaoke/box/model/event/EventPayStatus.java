/*
 * Event carrying a single int pay status code as a public field.
 */
package cn.calnovo.karaoke.box.model.event;

public class EventPayStatus {
    public int payStatus;

    public EventPayStatus(int payStatus) {
        this.payStatus = payStatus;
    }
}
