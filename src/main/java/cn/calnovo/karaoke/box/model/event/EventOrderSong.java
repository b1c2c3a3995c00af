/*
 * Event raised when a song is ordered, carrying the MusicInfo together with either a place or an
 * OrderType. The place and MusicInfo-only constructors leave orderType null, which isDefault()
 * treats as DEFAULT. Only the setter marks an event as a WeChat mini-program request, and only the
 * three-argument constructor sets musicListPreviewTopPlay.
 */
package cn.calnovo.karaoke.box.model.event;

import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;

/**
 * <p>
 * 点歌相关事件
 */
public class EventOrderSong {
    /**
     * 点歌事件 所需的参数 MusicInfo
     */
    public MusicListInfoBean.MusicInfo mMusicInfo;
    private int place;
    /**
     * 点歌事件 类型
     */
    private OrderType orderType;

    /**
     * orderType stays null here, so isDefault() is true and isTopPlay() is false.
     */
    public EventOrderSong(int place, MusicListInfoBean.MusicInfo mi) {
        this.place = place;
        this.mMusicInfo = mi;
    }

    public EventOrderSong(OrderType type, MusicListInfoBean.MusicInfo mi) {
        this.orderType = type;
        this.mMusicInfo = mi;
    }

    public EventOrderSong(OrderType type, MusicListInfoBean.MusicInfo mi, boolean musicListPreviewTopPlay) {
        this(type, mi);
        this.musicListPreviewTopPlay = musicListPreviewTopPlay;
    }

    /**
     * 标识是否来自 微信小程序的点歌请求
     */
    private boolean isWechat;

    public EventOrderSong(MusicListInfoBean.MusicInfo mi) {
        mMusicInfo = mi;
    }

    public int getPlace() {
        return place;
    }

    /**
     * A null orderType counts as default, so a caller that gives no type gets normal ordering.
     */
    public boolean isDefault() {
        return orderType == null || orderType == OrderType.DEFAULT;
    }

    private boolean musicListPreviewTopPlay;

    public boolean isMusicListPreviewTopPlay() {
        return musicListPreviewTopPlay;
    }

    public boolean isTopPlay() {
        return orderType == OrderType.TOP_PLAY;
    }

    public boolean isWechat() {
        return isWechat;
    }

    public void setWechat(boolean wechat) {
        isWechat = wechat;
    }

    /**
     * 点歌相关事件 类型
     */
    public enum OrderType {
        /**
         * 正常点歌逻辑
         */
        DEFAULT,
        /**
         * 立即播放逻辑
         */
        TOP_PLAY,
    }

    @Override
    public String toString() {
        // Prints only the music info; place, type and flags are left out.
        return "EventOrderSong{" +
                "mMusicInfo=" + mMusicInfo +
                '}';
    }
}
