package tv.danmaku.ijk.media.player;

/** Stand-in for ijkplayer's system-decoder player (player type 1); plays on AbstractMediaPlayer's timer. */
public class AndroidMediaPlayer extends AbstractMediaPlayer {
}
