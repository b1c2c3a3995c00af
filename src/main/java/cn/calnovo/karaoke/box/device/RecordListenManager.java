/*
 * Plays a recorded file through one MediaPlayer held by the singleton. play first stops any
 * earlier playback, then prepares the new file asynchronously and starts it once it is prepared.
 * Finishing playback or calling stop releases the player, and isRecording reports whether a player
 * is held.
 */
package cn.calnovo.karaoke.box.device;

import android.media.MediaPlayer;

import com.orhanobut.logger.Logger;

/**
 * Plays a recording back (listen before sharing). One at a time.
 */
public class RecordListenManager {
    private static final RecordListenManager INSTANCE = new RecordListenManager();

    /**
     * Set from play until the file completes, stop is called or the next play replaces it.
     */
    private MediaPlayer player;

    public static RecordListenManager getInstance() {
        return INSTANCE;
    }

    public synchronized void play(String path) {
        stop();
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mediaPlayer.setOnCompletionListener(mp -> stop());
            // Returns at once, so isRecording is already true while the file is still preparing.
            mediaPlayer.prepareAsync();
            player = mediaPlayer;
        } catch (Exception e) {
            Logger.d(e.toString());
            // stop has already run, so after a failed play such as a bad path nothing is held and
            // isRecording is false.
            mediaPlayer.release();
        }
    }

    public synchronized void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * A recording is being played back.
     */
    public synchronized boolean isRecording() {
        return player != null;
    }
}
