package cn.calnovo.karaoke.box.player.advise;

import cn.calnovo.karaoke.box.model.response.MusicListInfoBean.MusicInfo;

/**
 * The song being played and the queue it came from, kept until its play is counted.
 */
public class PlayingRecord {
    public PlayDispatcherType type;
    public MusicInfo musicInfo;
}
