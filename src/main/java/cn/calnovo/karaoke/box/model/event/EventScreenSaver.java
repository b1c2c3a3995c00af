/*
 * Event carrying an int status whenever the player enters or leaves the screen saver.
 */
package cn.calnovo.karaoke.box.model.event;

/**
 * @Description: 屏保管理- 播放器退出屏保、进入屏保的事件广播（当发生进入、退出屏保时，此事件会被发送出来）
 */
public class EventScreenSaver {

    public EventScreenSaver(int status) {
        this.status = status;
    }

    public int status;
}
