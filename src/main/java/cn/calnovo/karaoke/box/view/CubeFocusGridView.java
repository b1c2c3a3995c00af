package cn.calnovo.karaoke.box.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * Grid of setting / choice tiles: focus coming back selects the tile it left, and the selected
 * tile is drawn a little larger.
 */
public class CubeFocusGridView extends GridView {
    private int lastPosition;
    private int itemOffset;
    private View shownView;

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
        showSelected();
    }

    /**
     * Room in px kept below the selected tile when a scrolling parent brings it into view (for a
     * tag drawn under the tile).
     */
    public void setItemOffset(int offset) {
        itemOffset = offset;
        shownView = null;
        invalidate();
    }

    private void showSelected() {
        final View selected = getSelectedView();
        if (!hasFocus() || selected == null || selected == shownView) {
            return;
        }
        shownView = selected;
        post(() -> selected.requestRectangleOnScreen(new Rect(0, 0, selected.getWidth(), selected.getHeight() + itemOffset)));
    }

    /**
     * In a vertical scrolling parent (unspecified height) every row is laid out, so the parent
     * scrolls the rows instead of the grid showing only the first. In a horizontal one (unspecified
     * width) the grid takes the width its owner sets for the row of columns.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED && getLayoutParams() != null && getLayoutParams().width > 0) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(getLayoutParams().width, MeasureSpec.EXACTLY);
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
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
