package cn.calnovo.karaoke.box.player.advise;

/**
 * Where the player stands in opening a source.
 */
public enum PlayerPrepare {
    NO_PREPARE,
    PREPARING,
    PREPARED;

    public boolean isPrepared() {
        return this == PREPARED;
    }

    public boolean isPreparing() {
        return this == PREPARING;
    }
}
