/*
 * Extends GridView so a row's inner buttons can be reached with the D-pad while the grid keeps
 * real focus. innerFocusId holds the id of the marked button, moveInnerFocus changes it on
 * LEFT/RIGHT, and refreshInnerFocus shows it as the activated state in the selected row. OK is
 * consumed on key down and reported on key up through performItemInnerClick, which the adapter
 * also calls for touch clicks. The adapter's flags decide whether inner focus is on at all and
 * whether the mark survives a change of row.
 */
package com.calnovo.sdk.view.multiview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of rows that keeps D-pad focus on the grid while LEFT/RIGHT walk an inner focus mark
 * (activated state) over the row's {@link IFocusStateItemInnerView} buttons; OK on the row or on
 * the marked button reports to the {@link ItemInnerClickListener} (inner view null for the row).
 */
public class FocusStateMultiColumnView extends GridView implements AdapterView.OnItemSelectedListener {

    public interface ItemInnerClickListener {
        void onItemInnerClick(AdapterView<?> parent, View view, int position, long id, View innerView);
    }

    public interface ColumnEnquire {
        /** Index to select when the grid gains focus. */
        int getColumnIndex();
    }

    private ItemInnerClickListener innerClickListener;
    private ColumnEnquire columnEnquire;
    private OnItemSelectedListener outerSelectedListener;
    /**
     * Last selected position, used to restore the selection when focus returns; -1 means none yet.
     */
    private int currentSelectPosition = -1;
    /**
     * Id of the marked inner button; 0 means the row itself is marked.
     */
    private int innerFocusId = 0;
    /**
     * Set when OK goes down here, so only a key up that follows such a down reports a click.
     */
    private boolean enterDown;

    public FocusStateMultiColumnView(Context context) {
        this(context, null);
    }

    public FocusStateMultiColumnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        // The grid listens to its own selection; outside listeners are kept by the override below
        // instead of replacing this one.
        super.setOnItemSelectedListener(this);
    }

    public void setOnItemInnerClickListener(ItemInnerClickListener listener) {
        this.innerClickListener = listener;
    }

    public void setColumnEnquire(ColumnEnquire columnEnquire) {
        this.columnEnquire = columnEnquire;
    }

    public void setCurrentSelectItemPosition(int position) {
        currentSelectPosition = position;
        // The position is remembered even when it is out of range or there is no adapter;
        // onFocusChanged clamps it later.
        if (position >= 0 && getAdapter() != null && position < getAdapter().getCount()) {
            setSelection(position);
        }
    }

    /** The item that holds the focus, or the one remembered for the next focus while unfocused. */
    public int getRealSelectedItemPosition() {
        if (!hasFocus() && currentSelectPosition >= 0) {
            return currentSelectPosition;
        }
        return getSelectedItemPosition();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Gives the adapter a back reference so its click listeners and rebinds can reach this
        // view.
        if (adapter instanceof FocusStateMultiColumnViewBaseAdapter) {
            ((FocusStateMultiColumnViewBaseAdapter<?>) adapter).listView = this;
        }
        innerFocusId = 0;
        super.setAdapter(adapter);
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        outerSelectedListener = listener;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        currentSelectPosition = position;
        // Unless the adapter asks to follow, moving to another row puts the mark back on the row
        // itself.
        if (!(getAdapter() instanceof FocusStateMultiColumnViewBaseAdapter)
                || !((FocusStateMultiColumnViewBaseAdapter<?>) getAdapter()).followStateInnerFocus) {
            innerFocusId = 0;
        }
        refreshInnerFocus();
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
        if (gainFocus && getAdapter() != null && getAdapter().getCount() > 0) {
            int index = columnEnquire != null ? columnEnquire.getColumnIndex()
                    : currentSelectPosition >= 0 ? currentSelectPosition : getSelectedItemPosition();
            // ColumnEnquire wins over the remembered position; the index is clamped, so 7 with 5
            // items becomes 4 and -1 becomes 0.
            index = Math.max(0, Math.min(index, getAdapter().getCount() - 1));
            setSelection(index);
        }
        // Runs on focus loss too, so leaving the grid clears every mark.
        refreshInnerFocus();
    }

    private boolean innerFocusEnabled() {
        return getAdapter() instanceof FocusStateMultiColumnViewBaseAdapter
                && ((FocusStateMultiColumnViewBaseAdapter<?>) getAdapter()).stateInnerViewFocus;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        View row = getSelectedView();
        if (row != null && innerFocusEnabled()
                && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // When moveInnerFocus returns false the key falls through to GridView and the
            // selection moves.
            if (moveInnerFocus(row, keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                refreshInnerFocus();
                return true;
            }
        }
        // OK is taken over only when a listener is set; without one GridView handles it as usual.
        if (innerClickListener != null && row != null
                && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            enterDown = true;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (enterDown && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            enterDown = false;
            View row = getSelectedView();
            if (row != null) {
                // With inner focus off or nothing marked, inner is null and the click counts as a
                // row click.
                View inner = innerFocusId != 0 && innerFocusEnabled() ? row.findViewById(innerFocusId) : null;
                performItemInnerClick(row, getSelectedItemPosition(), inner);
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /** @return true when the key was used inside the row, false when the grid itself moves. */
    private boolean moveInnerFocus(View row, boolean right) {
        List<View> inners = new ArrayList<>();
        collectInnerViews(row, inners);
        View current = innerFocusId != 0 ? row.findViewById(innerFocusId) : null;
        // -1 covers no mark, a marked id not found in the row, and a marked view that is hidden
        // and so not collected.
        int index = current == null ? -1 : inners.indexOf(current);
        if (index < 0) {
            innerFocusId = 0;
            // From the row itself RIGHT marks the first button, while LEFT returns false so the
            // grid moves.
            if (right && !inners.isEmpty()) {
                innerFocusId = inners.get(0).getId();
                return true;
            }
            return false;
        }
        IFocusStateItemInnerView item = (IFocusStateItemInnerView) current;
        int routeId = right ? item.getRightViewId() : item.getLeftViewId();
        View target = null;
        // A positive route id jumps only to a visible inner button of this row; 0 steps in list
        // order; a negative id ends the walk.
        if (routeId > 0) {
            View routed = row.findViewById(routeId);
            if (inners.contains(routed)) {
                target = routed;
            }
        } else if (routeId == 0) {
            // With three buttons and the mark on index 2, RIGHT gives 3, which is out of range, so
            // target stays null.
            int next = right ? index + 1 : index - 1;
            if (next >= 0 && next < inners.size()) {
                target = inners.get(next);
            }
        }
        if (target != null) {
            innerFocusId = target.getId();
            return true;
        }
        innerFocusId = 0;
        // LEFT past the first button comes back to the row; RIGHT past the last leaves the row.
        return !right;
    }

    private static void collectInnerViews(View view, List<View> out) {
        // Views without an id are skipped because the mark is stored by id; hidden groups are not
        // searched.
        if (view instanceof IFocusStateItemInnerView && view.getVisibility() == VISIBLE && view.getId() != NO_ID) {
            out.add(view);
        }
        if (view instanceof ViewGroup && view.getVisibility() == VISIBLE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectInnerViews(group.getChildAt(i), out);
            }
        }
    }

    /** Marks the inner button of the selected row (only while the grid has focus). */
    void refreshInnerFocus() {
        View selected = getSelectedView();
        boolean enabled = innerFocusEnabled() && hasFocus();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Only the selected row can show a mark; every other visible child gets null, which
            // clears marks left on recycled rows.
            View mark = enabled && child == selected && innerFocusId != 0 ? child.findViewById(innerFocusId) : null;
            FocusStateMultiColumnViewBaseAdapter.markInnerFocus(child, mark);
        }
    }

    void performItemInnerClick(View itemView, int position, View innerView) {
        if (position < 0) {
            return;
        }
        if (innerClickListener != null) {
            innerClickListener.onItemInnerClick(this, itemView, position, getItemIdAtPosition(position), innerView);
        } else if (innerView == null) {
            performItemClick(itemView, position, getItemIdAtPosition(position));
        }
    }
}
