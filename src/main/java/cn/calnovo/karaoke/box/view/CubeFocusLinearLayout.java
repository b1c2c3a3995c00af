/*
 * Header button that animates its own scale on each focus change, up when focused and back down
 * when focus leaves, over 150 ms.
 */
package cn.calnovo.karaoke.box.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Focusable header button (icon and text): grows a little while it holds the focus.
 */
public class CubeFocusLinearLayout extends LinearLayout {
    public CubeFocusLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setClickable(true);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Scale 1.1 on gain and 1 on loss, animated from whatever scale the view has at that
        // moment.
        float scale = gainFocus ? 1.1f : 1f;
        animate().scaleX(scale).scaleY(scale).setDuration(150).start();
    }
}
