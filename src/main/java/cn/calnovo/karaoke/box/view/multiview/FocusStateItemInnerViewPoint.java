/*
 * A text view that puts a tick mark before its label while checked and shows the plain label
 * otherwise, with the same activated background switch as the icon button. The label is taken from
 * the inflated text when the view is built and can be replaced from a string resource. updateText
 * always starts from the stored label, so calling setChecked(true) again never adds a second tick.
 */
package cn.calnovo.karaoke.box.view.multiview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import cn.calnovo.karaoke.box.open.R;

import com.calnovo.sdk.view.multiview.IFocusStateItemInnerView;

/**
 * "Order" button inside a song row: shows its text, and a tick once the song is in the queue
 * (checked); the background shows the row's inner focus mark (activated).
 */
public class FocusStateItemInnerViewPoint extends AppCompatTextView implements IFocusStateItemInnerView {
    private CharSequence unCheckText;
    private boolean checked;
    private int leftViewId;
    private int rightViewId;

    public FocusStateItemInnerViewPoint(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is the text from the layout attributes, read before any tick is added, and it is
        // the base that updateText builds on.
        unCheckText = getText();
    }

    public void setUnCheckText(int resId) {
        unCheckText = getContext().getString(resId);
        updateText();
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        updateText();
    }

    private void updateText() {
        // For example, the label "Order" becomes "✓ Order" when checked and "Order" again when
        // unchecked.
        setText(checked ? "\u2713 " + unCheckText : unCheckText);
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
