package cn.calnovo.karaoke.box.player.advise;

/**
 * The player call a status snapshot was taken for; INVALID when none.
 */
public enum PlayerFunction {
    INVALID
}
