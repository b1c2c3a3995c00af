package cn.calnovo.karaoke.box.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import com.calnovo.sdk.view.multiview.FocusStateMultiColumnView;

/**
 * Cover grid (favourite song lists, recommendations): a {@link FocusStateMultiColumnView} whose
 * selected cover is drawn larger.
 */
public class BombGridView extends FocusStateMultiColumnView {
    public BombGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
        setClipToPadding(false);
    }

    /** Shows the adapter's covers in that many columns. */
    public void setAdapter(ListAdapter adapter, int numColumns) {
        setNumColumns(numColumns);
        setAdapter(adapter);
    }

    @Override
    protected void dispatchDraw(android.graphics.Canvas canvas) {
        for (int i = 0; i < getChildCount(); i++) {
            boolean lit = hasFocus() && getChildAt(i) == getSelectedView();
            getChildAt(i).setScaleX(lit ? 1.1f : 1f);
            getChildAt(i).setScaleY(lit ? 1.1f : 1f);
        }
        super.dispatchDraw(canvas);
    }
}
