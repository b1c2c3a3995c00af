package cn.calnovo.karaoke.box.model.event;

import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;

/**
 * Asks to add the song to, or remove it from, the favourites.
 */
public class EventToggleStar {
    public MusicListInfoBean.MusicInfo mMusicInfo;

    public EventToggleStar(MusicListInfoBean.MusicInfo musicInfo) {
        this.mMusicInfo = musicInfo;
    }
}
