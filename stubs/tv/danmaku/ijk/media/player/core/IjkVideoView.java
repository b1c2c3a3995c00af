package tv.danmaku.ijk.media.player.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Map;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.exo.IjkExoMediaPlayer;

/**
 * Stand-in for ijkplayer's video view (the video decoder and renderer are not rebuilt): a
 * FrameLayout that drives one stand-in player of the chosen type (1 system, 2 ijk, 3 Exo) and
 * draws nothing.
 */
public class IjkVideoView extends FrameLayout {
    public static final int[] s_allAspectRatio = {0, 1, 2, 3, 4, 5};

    private int playerType = 1;
    private AbstractMediaPlayer player;
    private IMediaPlayer.OnPreparedListener onPrepared;
    private IMediaPlayer.OnCompletionListener onCompletion;
    private IMediaPlayer.OnErrorListener onError;
    private IMediaPlayer.OnInfoListener onInfo;

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Nothing is drawn, so the render type and aspect ratio change nothing. */
    public void setRender(int render) {
    }

    public void setAspectRatio(int aspectRatio) {
    }

    public void setPlayer(int playerType) {
        this.playerType = playerType;
    }

    public int getPlayer() {
        return playerType;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        onPrepared = l;
        if (player != null) player.setOnPreparedListener(l);
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        onCompletion = l;
        if (player != null) player.setOnCompletionListener(l);
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        onError = l;
        if (player != null) player.setOnErrorListener(l);
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        onInfo = l;
        if (player != null) player.setOnInfoListener(l);
    }

    public void setVideoPath(String path) {
        setVideoPath(path, null);
    }

    public void setVideoPath(String path, Map<String, String> headers) {
        release(true);
        player = playerType == 1 ? new AndroidMediaPlayer() : playerType == 3 ? new IjkExoMediaPlayer() : new IjkMediaPlayer();
        player.setOnPreparedListener(onPrepared);
        player.setOnCompletionListener(onCompletion);
        player.setOnErrorListener(onError);
        player.setOnInfoListener(onInfo);
        player.setDataSource(getContext(), path, headers);
        player.prepareAsync();
    }

    public void start() {
        if (player != null) player.start();
    }

    public void pause() {
        if (player != null) player.pause();
    }

    public void seekTo(int msec) {
        if (player != null) player.seekTo(msec);
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean isInPlaybackState() {
        return player != null && player.isPrepared();
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isInPlaybackState() ? (int) player.getDuration() : -1;
    }

    public void stopPlayback() {
        release(true);
    }

    /**
     * clearTargetState is ignored here, unlike ijkplayer, so any pending start is dropped along
     * with the player.
     */
    public void release(boolean clearTargetState) {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public int getAudioSessionId() {
        return player != null ? player.getAudioSessionId() : 0;
    }

    /** The audio tracks of the current source, by their index from 0. */
    public int[] getAudioTracks() {
        int[] tracks = new int[player != null ? player.getAudioTrackCount() : 0];
        for (int i = 0; i < tracks.length; i++) tracks[i] = i;
        return tracks;
    }

    public boolean isMultiAudioTrack() {
        return getAudioTracks().length > 1;
    }

    public void selectAudioTrack(int index) {
        if (player != null) player.selectTrack(index);
    }

    public int getCurrentAudioTrackIndex() {
        return player != null ? player.getSelectedTrack() : -1;
    }

    /** No sound is made: pitch and volume are only printed, as the TV's settings would show them. */
    public void setPitch(float pitch) {
        System.out.println("player: pitch " + pitch);
    }

    public void setVolume(float leftVolume, float rightVolume) {
        System.out.println("player: volume " + leftVolume + " " + rightVolume);
    }
}
