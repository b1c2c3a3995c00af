package cn.calnovo.karaoke.box.view;

/**
 * A window that shows the player and is put back to its start state when the player is released.
 */
public interface PlayerWindow {
    void reset();
}
