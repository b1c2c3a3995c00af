package cn.calnovo.karaoke.box.playback;

import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.player.advise.PlayModel;
import cn.calnovo.karaoke.box.player.advise.PlayTrack;

import java.util.List;

/**
 * Read side of playback: the play model, the music list, and the current and next music and track.
 */
public interface PlaybackController {
    PlayModel getPlayModel();
    PlayModel getNextPlayModel();
    void setPlayModel(PlayModel playModel);
    MusicListInfoBean.MusicInfo findMusicById(String id);
    List<MusicListInfoBean.MusicInfo> getMusicList();
    MusicListInfoBean.MusicInfo getCurrentMusic();
    PlayTrack getCurrentTrack();
    MusicListInfoBean.MusicInfo getNextMusic();
    PlayTrack getNextTrack();
    MusicListInfoBean.MusicInfo getMusicOf(PlayModel playModel);
}
