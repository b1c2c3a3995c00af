package cn.calnovo.karaoke.box.player.advise;

/**
 * Which play queue a list update comes from.
 */
public enum PlayDispatcherType {
    NORMAL,
    LOOP,
    SongList
}
