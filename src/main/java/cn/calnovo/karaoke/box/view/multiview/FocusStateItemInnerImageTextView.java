/*
 * A text view whose start-side icon follows a checked flag and whose background switches between a
 * focus colour and transparent when activated. The two drawable setters and setChecked all go
 * through updateIcon, so the drawables and the flag may be set in any order and the icon still
 * matches the flag. The left and right view ids are only stored here and handed back through the
 * interface getters.
 */
package cn.calnovo.karaoke.box.view.multiview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import cn.calnovo.karaoke.box.open.R;

import com.calnovo.sdk.view.multiview.IFocusStateItemInnerView;

/**
 * Icon and text button inside a song row: the icon follows the checked state (starred, ...), the
 * background shows the row's inner focus mark (activated).
 */
public class FocusStateItemInnerImageTextView extends AppCompatTextView implements IFocusStateItemInnerView {
    private Drawable checkedDrawable;
    private Drawable unCheckedDrawable;
    private boolean checked;
    private int leftViewId;
    private int rightViewId;

    public FocusStateItemInnerImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view keeps its own drawable state instead of copying the parent's, so focus or press
        // on the enclosing row does not change this button's look; its activated look is set
        // explicitly in setActivated.
        setDuplicateParentStateEnabled(false);
    }

    public void setCheckedDrawable(Drawable drawable) {
        checkedDrawable = drawable;
        updateIcon();
    }

    public void setUnCheckedDrawable(Drawable drawable) {
        unCheckedDrawable = drawable;
        updateIcon();
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        updateIcon();
        // Asks the view to rebuild its drawable state after the flag changes.
        refreshDrawableState();
    }

    private void updateIcon() {
        // Either drawable may still be unset; a null icon simply removes the start icon.
        Drawable icon = checked ? checkedDrawable : unCheckedDrawable;
        if (icon != null) {
            // setCompoundDrawables draws with the drawable's current bounds, which start at zero
            // size, so without this the icon would not show.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }
        setCompoundDrawables(icon, null, null, null);
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        setBackgroundResource(activated ? R.color.commen_focuse_collor : R.color.transparent);
    }

    @Override
    public void setRightViewId(int id) {
        rightViewId = id;
    }

    @Override
    public void setLeftViewId(int id) {
        leftViewId = id;
    }

    @Override
    public int getRightViewId() {
        return rightViewId;
    }

    @Override
    public int getLeftViewId() {
        return leftViewId;
    }
}
