package com.calnovo.epg.view.listener;

import android.view.View;

/**
 * Told when D-pad focus would leave a list past its first or last item; direction is a View.FOCUS_*
 * constant.
 */
public interface FocusForbidListener {
    void moveFocus(View view, int direction);
}
