/*
 * Event telling the player page to show or hide its QR code; mEventType is compared against
 * QR_SHOW (0) and QR_HIDE (1).
 */
package cn.calnovo.karaoke.box.model.event;

/**
 * 描述：通知播放页面，二维码显示与隐藏
 */

public class EventFullPlayerQrHide {
    public static int QR_SHOW = 0;
    public static int QR_HIDE = 1;

    public int mEventType;

    public EventFullPlayerQrHide(int eventType) {
        this.mEventType = eventType;
    }

    public int getmEventType() {
        return mEventType;
    }

    public void setmEventType(int mEventType) {
        this.mEventType = mEventType;
    }
}
