package cn.calnovo.karaoke.box.model.event;

import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;

import java.util.List;

/**
 * Orders a whole list of songs at once.
 */
public class EventOrderListSong {
    public List<MusicListInfoBean.MusicInfo> mMusicInfoList;

    public EventOrderListSong(List<MusicListInfoBean.MusicInfo> musicInfoList) {
        this.mMusicInfoList = musicInfoList;
    }
}
