package cn.calnovo.karaoke.box.core;

import cn.calnovo.karaoke.box.player.core.PlayerManager;

/**
 * The karaoke box as a whole: release() lets go of what the box holds (the player) before the
 * app ends.
 */
public class BoxManager {
    private static final BoxManager instance = new BoxManager();

    public static BoxManager getInstance() {
        return instance;
    }

    public void release() {
        PlayerManager.getInstance().release();
    }
}
