/*
 * Event that refreshes one panel of the song-ordering decision view, named by its
 * StackDispatcherType. Each isX() method compares against one enum constant, so at most one is
 * true, and all are false when the type is null.
 */
package cn.calnovo.karaoke.box.model.event;

import cn.calnovo.karaoke.box.player.advise.StackDispatcherType;

/**
 * <p>
 * 给 点歌机 决策器面板 发送的刷新通知事件
 */
public class EventStackListUpdate {

    public StackDispatcherType mDispatcherType;

    public EventStackListUpdate(StackDispatcherType type) {
        mDispatcherType = type;
    }

    public boolean isHistory() {
        return mDispatcherType == StackDispatcherType.HISTORY;
    }

    public boolean isOrdered() {
        return mDispatcherType == StackDispatcherType.ORDERED;
    }

    public boolean isSinger() {
        return mDispatcherType == StackDispatcherType.SINGER;
    }

    public boolean isSongList() {
        return mDispatcherType == StackDispatcherType.SONG;
    }

    @Override
    public String toString() {
        return "EventStackListUpdate{" +
                "mDispatcherType=" + mDispatcherType +
                '}';
    }
}
