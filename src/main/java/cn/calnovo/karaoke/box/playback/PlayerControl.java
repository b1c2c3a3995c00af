package cn.calnovo.karaoke.box.playback;

import cn.calnovo.karaoke.box.player.advise.CreatePlayInfo;
import cn.calnovo.karaoke.box.player.advise.PlayAdvise;
import cn.calnovo.karaoke.box.player.advise.RestorePlay;
import cn.calnovo.karaoke.box.player.core.PlayerEffect;

/**
 * Commands and state queries for one player. getCurrentPlayRestoreData returns a RestorePlay of
 * the same type that restore accepts.
 */
public interface PlayerControl {

    RestorePlay getRestorePlay();

    void prepare(CreatePlayInfo createPlayInfo);

    void setPlayMode(int mode);

    void setSpeed(float speed);

    int getCurrentPosition();

    void stop();

    int getDuration();

    RestorePlay getCurrentPlayRestoreData();

    PlayerEffect getPlayerEffect();

    void setVolume(float volume);

    void release();

    PlayAdvise getPlayAdvise();

    boolean isPlaying();

    void restore(RestorePlay restorePlay);

    void playNext();

    boolean isPaused();

    void seekTo(int position);

    void play();
}
