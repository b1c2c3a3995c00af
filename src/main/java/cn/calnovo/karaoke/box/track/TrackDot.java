/*
 * Names each tracking point passed to TrackManager.trackDot and pairs it with a type id and a sub
 * id, which the two getters return. Constants in the same group share a type id: 4 for playback,
 * 10 for verification, 88 for app open and close. Constants built by the no-argument constructor
 * keep -10089 in both ids.
 */
package cn.calnovo.karaoke.box.track;

public enum TrackDot {
    /**
     * 页面ID
     */
    page_in(19, 0),
    page_out(19, 1),
    page_home(0, 0),
    page_order_history(8, 1),
    page_about(8, 9),
    /**
     * 播放
     */
    play_vod_prepare(4, 0),
    play_seek_end(4, 1),
    play_pause_end(4, 2),
    play_end(4, 3),
    play_buffering_end(4, 4),
    play_start(4, 7),
    play_seek_start(4, 11),
    play_pause_start(4, 12),
    play_buffering_start(4, 13),
    play_window_change(4, 17),
    /**
     * 鉴权
     */
    action_verify_succeed(10, 0),
    action_verify_failed(10, 1),
    action_login,
    action_logout,
    action_app_open(88, 0),
    action_app_close(88, 1),
    play_create,
    play_error,
    play_time_tick;
    public int getNewTVSubId() {
        return newTVSubId;
    }

    public int getNewTVTypId() {
        return newTVTypId;
    }

    private int newTVTypId = -10089;
    private int newTVSubId = -10089;

    TrackDot() {

    }

    TrackDot(int newTVTypId, int newTVSubId) {
        this.newTVTypId = newTVTypId;
        this.newTVSubId = newTVSubId;
    }
}
