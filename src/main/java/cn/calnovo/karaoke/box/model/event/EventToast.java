package cn.calnovo.karaoke.box.model.event;

import android.view.Gravity;

/**
 * A toast to show: a string resource (msgId, -1 when none), a text, or both.
 */
public class EventToast {
    private int msgId = -1;
    private String msg;
    private int gravity = Gravity.CENTER;

    public EventToast(int msgId) {
        this.msgId = msgId;
    }

    public EventToast(int msgId, String msg) {
        this.msgId = msgId;
        this.msg = msg;
    }

    public EventToast(String msg) {
        this.msg = msg;
    }

    public int getMsgId() {
        return msgId;
    }

    public String getMsg() {
        return msg;
    }

    public int getGravity() {
        return gravity;
    }
}
