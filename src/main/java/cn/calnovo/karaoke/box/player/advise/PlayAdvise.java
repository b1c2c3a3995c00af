package cn.calnovo.karaoke.box.player.advise;

/**
 * A status snapshot of the player: source, prepare state, position, duration, audio track, speed.
 */
public class PlayAdvise {
    public boolean restoring;
    public String playPath;
    public PlayerPrepare prepareState;
    public String serialNo;
    public float speed;
    public int audioTrackIndex;
    public boolean playing;
    public int position;
    public int duration;
    public PlayerFunction function;
}
