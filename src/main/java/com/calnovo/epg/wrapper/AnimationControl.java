package com.calnovo.epg.wrapper;

/**
 * What an item asks of its page: whether a page switch animation runs (focus changes are then
 * ignored) and whether the page remembers a focused view.
 */
public interface AnimationControl {
    boolean isAnimating();

    boolean hasFocusedView();
}
