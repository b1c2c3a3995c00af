package cn.calnovo.karaoke.box.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ListView;

/**
 * Left menu list. The selected entry stays marked while the list has no focus, focus coming
 * back lands on it again, and D-pad moves keep the selected entry in the middle of the list
 * (a wheel) where the list is long enough.
 */
public class WheelFocusListView extends ListView {
    public WheelFocusListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setItemsCanFocus(false);
        setChoiceMode(CHOICE_MODE_SINGLE);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        int position = getCheckedItemPosition() != INVALID_POSITION ? getCheckedItemPosition() : getSelectedItemPosition();
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus && position != INVALID_POSITION && getAdapter() != null && position < getAdapter().getCount()) {
            setSelection(position);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            int step = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1;
            int next = getSelectedItemPosition() + step;
            if (getAdapter() != null && next >= 0 && next < getAdapter().getCount()) {
                centre(next);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void centre(int position) {
        int rowHeight = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
        setSelectionFromTop(position, Math.max(0, (getHeight() - rowHeight) / 2));
        setItemChecked(position, true);
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if (position >= 0 && getAdapter() != null && position < getAdapter().getCount()) {
            setItemChecked(position, true);
        }
    }
}
