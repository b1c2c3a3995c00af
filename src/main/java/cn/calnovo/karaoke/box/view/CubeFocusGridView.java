package cn.calnovo.karaoke.box.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid of setting / choice tiles: focus coming back selects the tile it left, and the selected
 * tile is drawn a little larger.
 */
public class CubeFocusGridView extends GridView {
    private int lastPosition;

    public CubeFocusGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
        setClipToPadding(false);
        setChildrenDrawingOrderEnabled(true);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (!gainFocus && getSelectedItemPosition() != INVALID_POSITION) {
            lastPosition = getSelectedItemPosition();
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus && getAdapter() != null && lastPosition < getAdapter().getCount()) {
            setSelection(lastPosition);
        }
        scaleSelected();
    }

    @Override
    protected void dispatchDraw(android.graphics.Canvas canvas) {
        scaleSelected();
        super.dispatchDraw(canvas);
    }

    private void scaleSelected() {
        for (int i = 0; i < getChildCount(); i++) {
            boolean lit = hasFocus() && getChildAt(i) == getSelectedView();
            getChildAt(i).setScaleX(lit ? 1.08f : 1f);
            getChildAt(i).setScaleY(lit ? 1.08f : 1f);
        }
    }

    /** The selected tile is drawn last, so that its larger size lies over its neighbours. */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        int selected = indexOfChild(getSelectedView());
        if (selected < 0) {
            return i;
        }
        if (i == childCount - 1) {
            return selected;
        }
        return i >= selected ? i + 1 : i;
    }
}
