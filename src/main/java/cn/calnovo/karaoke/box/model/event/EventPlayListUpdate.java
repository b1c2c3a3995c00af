/*
 * Event telling which play queue changed through its PlayDispatcherType; isLoop and isNormal
 * compare that type by identity.
 */
package cn.calnovo.karaoke.box.model.event;

import cn.calnovo.karaoke.box.player.advise.PlayDispatcherType;

/**
 * A play queue changed.
 */
public class EventPlayListUpdate {
    public PlayDispatcherType mDispatcherType;

    public EventPlayListUpdate(PlayDispatcherType type) {
        this.mDispatcherType = type;
    }

    /**
     * A null type makes both isLoop and isNormal return false.
     */
    public boolean isLoop() {
        return mDispatcherType == PlayDispatcherType.LOOP;
    }

    public boolean isNormal() {
        return mDispatcherType == PlayDispatcherType.NORMAL;
    }

    @Override
    public String toString() {
        return "EventPlayListUpdate{" +
                "mDispatcherType=" + mDispatcherType +
                '}';
    }
}
