package com.calnovo.epg.wrapper;

import android.view.View;

/**
 * Told when D-pad focus can't move further inside a page: left, right or up past its edge.
 */
public interface BoundaryNullHandler {
    void onLeftBoundary(int pageIndex, View view);

    void onRightBoundary(int pageIndex, View view);

    void onTopBoundary(int pageIndex, View view);
}
