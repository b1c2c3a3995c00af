package cn.calnovo.karaoke.box.playback;

import cn.calnovo.karaoke.box.player.advise.CreatePlayInfo;
import cn.calnovo.karaoke.box.player.advise.PlayAdvise;
import cn.calnovo.karaoke.box.player.advise.RestorePlay;
import cn.calnovo.karaoke.box.player.core.PlayerEffect;

/**
 * Commands and state queries for one player, as PlayerManager gives them to the app and asks them
 * of the player view. getCurrentPlayRestoreData returns a RestorePlay of the same type that
 * restorePlay accepts.
 */
public interface PlayerControl {

    void createPlay(CreatePlayInfo createPlayInfo);

    /**
     * Toggles play and pause; true when playing afterwards.
     */
    boolean prepare();

    void pause();

    void resume();

    void playNext();

    void stopPlay();

    /**
     * Takes a snapshot and releases the player.
     */
    RestorePlay saveRestorePlay();

    RestorePlay getCurrentPlayRestoreData();

    void restorePlay(RestorePlay restorePlay);

    void seekTo(int position);

    /**
     * Selects the audio track by index.
     */
    void setProgress(int index);

    int getPlayProgress();

    int getDuration();

    boolean isPlaying();

    PlayAdvise getPlayerState();

    PlayerEffect getPlayerEffect();

    /**
     * The pitch (the effect screens' modulation).
     */
    void setPitch(float value);

    /**
     * The music volume, 0..1, applied to both channels.
     */
    void setMusicVolume(float volume);
}
