/*
 * Handles keys on a tab title. An up key down goes to the owner's forbid listener and is consumed
 * even with no listener set. Every other key goes to handlePagerKey, which consumes it only when a
 * left or right page change happens.
 */
package com.calnovo.epg.view;

import android.view.KeyEvent;
import android.view.View;

class TabKeyListener implements View.OnKeyListener {
    final TabAdapter adapter;

    TabKeyListener(TabAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
        }
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (adapter.owner.forbidFocusListener != null) {
                adapter.owner.forbidFocusListener.onForbidFocus(adapter.owner, View.FOCUS_UP);
            }
            return true;
        }
        return adapter.owner.handlePagerKey(adapter.pager, keyCode, keyEvent);
    }
}
