package cn.calnovo.karaoke.box.player.advise;

/**
 * How the queue goes on after a song: in order, the same song again, or round the whole list.
 */
public enum PlayModel {
    ORDER,
    SINGLE,
    RECYCLE
}
