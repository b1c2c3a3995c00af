package tv.danmaku.ijk.media.player.exo;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;

/**
 * Stand-in for ijkplayer's Exo-based player (player type 3); plays on AbstractMediaPlayer's
 * timer. Its errors arrive with what = PLAYER_STATE_IDLE, the state a failed source leaves it in.
 */
public class IjkExoMediaPlayer extends AbstractMediaPlayer {
    public static final int PLAYER_STATE_IDLE = 1;
}
