/*
 * Extends ListView and registers itself as its own item-selected listener. Each selection change
 * rescales the rows and notifies the item focus listener, then is passed on to an outside
 * listener. A focus change on the list rescales the rows, reports the selected row when focus is
 * gained, and passes the list itself to every added focus listener.
 */
package com.calnovo.epg.view.recyclerview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Song list inside a home tile. While it has the focus the selected row is drawn larger (scale
 * ratio) and reported to the item focus listener (the page layout scrolls to it); any number of
 * listeners can follow the list's own focus.
 */
public class EpgRecyclerView extends ListView implements AdapterView.OnItemSelectedListener {
    private final List<OnFocusChangeListener> focusListeners = new ArrayList<>();
    private OnFocusChangeListener itemFocusListener;
    private OnItemSelectedListener outerSelectedListener;
    private float xRatio = 1f;
    private float yRatio = 1f;

    public EpgRecyclerView(Context context) {
        this(context, null);
    }

    public EpgRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
        setClipToPadding(false);
        // super is called because the override below only stores the caller's listener; going
        // through it would drop this class's own handling.
        super.setOnItemSelectedListener(this);
    }

    public void setOnItemFocusChangeListener(OnFocusChangeListener listener) {
        itemFocusListener = listener;
    }

    public void addFocusChangeListener(OnFocusChangeListener listener) {
        if (listener != null) {
            focusListeners.add(listener);
        }
    }

    public void setScaleRatio(float xRatio, float yRatio) {
        // A ratio of zero or below falls back to 1, meaning no scaling.
        this.xRatio = xRatio > 0 ? xRatio : 1f;
        this.yRatio = yRatio > 0 ? yRatio : 1f;
        scaleSelected();
    }

    /** The row view showing this position, or null when it is off screen. */
    public View getItemView(int position) {
        // Children hold only the visible rows: with first visible 10, position 12 is child 2. A
        // position outside the visible range gives an index that getChildAt answers with null.
        return getChildAt(position - getFirstVisiblePosition());
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        outerSelectedListener = listener;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        scaleSelected();
        if (hasFocus() && itemFocusListener != null && view != null) {
            itemFocusListener.onFocusChange(view, true);
        }
        if (outerSelectedListener != null) {
            outerSelectedListener.onItemSelected(parent, view, position, id);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if (outerSelectedListener != null) {
            outerSelectedListener.onNothingSelected(parent);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        scaleSelected();
        if (gainFocus && itemFocusListener != null && getSelectedView() != null) {
            itemFocusListener.onFocusChange(getSelectedView(), true);
        }
        // Loops over a copy so that a listener can add another listener during the call without a
        // concurrent modification error.
        for (OnFocusChangeListener listener : new ArrayList<>(focusListeners)) {
            listener.onFocusChange(this, gainFocus);
        }
    }

    private void scaleSelected() {
        View selected = getSelectedView();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every visible row is reset on each pass, so the previously selected row goes back to
            // scale 1 when the selection or the focus moves.
            boolean lit = hasFocus() && child == selected;
            child.setScaleX(lit ? xRatio : 1f);
            child.setScaleY(lit ? yRatio : 1f);
        }
    }
}
