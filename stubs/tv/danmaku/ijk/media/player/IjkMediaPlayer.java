package tv.danmaku.ijk.media.player;

/** Stand-in for ijkplayer's own decoder (player type 2); plays on AbstractMediaPlayer's timer. */
public class IjkMediaPlayer extends AbstractMediaPlayer {
}
