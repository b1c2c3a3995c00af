/*
 * Tile that takes the focus and, on each focus change, swaps its foreground frame and animates its
 * own scale, so focus shows both as a frame and as growth over 150 ms.
 */
package cn.calnovo.karaoke.box.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cn.calnovo.karaoke.box.open.R;

/**
 * Focusable tile: while focused it grows and shows the focus frame over its content.
 */
public class CubeBombView extends FrameLayout {
    public CubeBombView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setClickable(true);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // The frame is set as the foreground so it is drawn over the children; null removes it
        // when focus leaves.
        setForeground(gainFocus ? getContext().getDrawable(R.drawable.focus_frame) : null);
        float scale = gainFocus ? 1.08f : 1f;
        animate().scaleX(scale).scaleY(scale).setDuration(150).start();
    }
}
