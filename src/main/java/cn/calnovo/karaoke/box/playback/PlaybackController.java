package cn.calnovo.karaoke.box.playback;

import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.player.advise.PlayModel;
import cn.calnovo.karaoke.box.player.advise.PlayTrack;

import java.util.List;

/**
 * Read side of playback: the play model, the music list, and the current and next music and track.
 * The queues implement it; PlayerManager hands each call on to the queue in use.
 */
public interface PlaybackController {
    PlayModel getPlayModel();
    /**
     * Cycles ORDER, SINGLE, RECYCLE and returns the new model.
     */
    PlayModel switchPlayModel();
    void setPlayModel(PlayModel playModel);
    MusicListInfoBean.MusicInfo findBySerialNo(String serialNo);
    List<MusicListInfoBean.MusicInfo> getPlayList();
    MusicListInfoBean.MusicInfo getCurrentMusicInfo();
    PlayTrack getCurrentTrack();
    /**
     * Toggles original and accompaniment and returns the new track.
     */
    PlayTrack switchTrack();
    MusicListInfoBean.MusicInfo getNextInfo();
    /**
     * Moves the queue on by the play model and returns the song to play.
     */
    MusicListInfoBean.MusicInfo next(PlayModel playModel);
}
