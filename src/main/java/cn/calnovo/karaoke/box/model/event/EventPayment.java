package cn.calnovo.karaoke.box.model.event;

/**
 * Asks to open the payment page.
 */
public class EventPayment {
    public int type;

    public EventPayment(int type) {
        this.type = type;
    }
}
