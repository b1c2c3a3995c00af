package com.calnovo.sdk.view.danmu;

/**
 * A surface that scrolls text comments across the screen.
 */
public interface DanmuViewAction {
    void addItemToHead(DanmuItemText item);
}
