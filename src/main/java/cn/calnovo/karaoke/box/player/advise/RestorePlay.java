package cn.calnovo.karaoke.box.player.advise;

/**
 * A snapshot of the player (song, path, position, audio track, playing) to start it again where it
 * stood.
 */
public class RestorePlay {
    private final int position;
    private final String serialNo;
    private final String path;
    private final int audioTrackIndex;
    private final boolean playing;

    public RestorePlay(int position, String serialNo, String path, int audioTrackIndex, boolean playing) {
        this.position = position;
        this.serialNo = serialNo;
        this.path = path;
        this.audioTrackIndex = audioTrackIndex;
        this.playing = playing;
    }

    public int getPosition() {
        return position;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getPath() {
        return path;
    }

    public int getAudioTrackIndex() {
        return audioTrackIndex;
    }

    public boolean isPlaying() {
        return playing;
    }
}
