/*
 * setItems builds one focusable TextView per string and forwards its clicks and focus changes to
 * the listeners set here. onMeasure packs the visible chips into rows and keeps them; onLayout and
 * the side getters read those rows. The getters therefore reflect the last measure pass and are
 * empty before the first.
 */
package cn.calnovo.karaoke.box.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.calnovo.karaoke.box.open.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Chips (e.g. the top songs under an empty search) laid out left to right, wrapping into rows.
 * The side getters give the chips on the first row, the last row and at each row's right end,
 * for focus routes out of the chips.
 */
public class TagFlowLayout extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Gap in px between chips in a row and between rows.
     */
    private static final int SPACING = 16;
    /**
     * Rows from the last measure pass, in order, each holding its chips left to right; GONE
     * children are left out.
     */
    private final List<List<View>> rows = new ArrayList<>();
    private OnItemClickListener itemClickListener;
    private OnFocusChangeListener childFocusListener;

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows these texts as chips, after the present ones when append is true. */
    public void setItems(List<String> items, boolean append) {
        if (!append) {
            removeAllViews();
        }
        if (items == null) {
            return;
        }
        for (String item : items) {
            final TextView chip = new TextView(getContext());
            // Each chip gets a unique id, which explicit next-focus settings need.
            chip.setId(View.generateViewId());
            chip.setText(item);
            chip.setTextColor(getResources().getColor(R.color.commen_white));
            chip.setBackgroundResource(R.drawable.selector_dialog_button);
            chip.setPadding(20, 10, 20, 10);
            chip.setFocusable(true);
            chip.setClickable(true);
            chip.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    // The position is the chip's present index among all children, so after an
                    // append it counts the earlier chips too.
                    itemClickListener.onItemClick(v, indexOfChild(v));
                }
            });
            chip.setOnFocusChangeListener((v, hasFocus) -> {
                if (childFocusListener != null) {
                    childFocusListener.onFocusChange(v, hasFocus);
                }
            });
            addView(chip);
        }
    }

    public void setChildFocusChangeListener(OnFocusChangeListener listener) {
        this.childFocusListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public List<View> getTopSideViews() {
        // Copies are returned, so callers can change the lists without touching the rows.
        return rows.isEmpty() ? new ArrayList<>() : new ArrayList<>(rows.get(0));
    }

    public List<View> getBottomSideViews() {
        return rows.isEmpty() ? new ArrayList<>() : new ArrayList<>(rows.get(rows.size() - 1));
    }

    public List<View> getRightSideViews() {
        List<View> views = new ArrayList<>();
        for (List<View> row : rows) {
            // A row is only created when a chip is added to it, so it is never empty here.
            views.add(row.get(row.size() - 1));
        }
        return views;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        rows.clear();
        int x = 0;
        int height = 0;
        int rowHeight = 0;
        int widest = 0;
        List<View> row = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            // A new row starts for the first chip, or when the width is bounded and this chip
            // would pass maxWidth. A chip at x=0 always stays, so a chip wider than the row gets a
            // row of its own.
            if (row == null || (bounded && x > 0 && x + w > maxWidth)) {
                // Closes the row that is ending, with its spacing; the last row's height is added
                // after the loop, without spacing.
                height += row == null ? 0 : rowHeight + SPACING;
                row = new ArrayList<>();
                rows.add(row);
                x = 0;
                rowHeight = 0;
            }
            row.add(child);
            x += w + SPACING;
            // Example: widths 100 and 80 leave x at 212, so widest is 196.
            widest = Math.max(widest, x - SPACING);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        height += rowHeight;
        // An exact width takes the whole space. Otherwise the widest row is used, and resolveSize
        // caps it at an AT_MOST limit.
        int width = bounded && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? maxWidth : widest;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = getPaddingTop();
        for (List<View> row : rows) {
            int x = getPaddingLeft();
            int rowHeight = 0;
            for (View child : row) {
                // Each chip sits at the top of its row, so shorter chips are not centred
                // vertically.
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                x += child.getMeasuredWidth() + SPACING;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
            y += rowHeight + SPACING;
        }
    }
}
