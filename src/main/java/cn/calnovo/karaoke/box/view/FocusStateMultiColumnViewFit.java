/*
 * A multi-column view whose selected item is disabled on focus loss and re-enabled on focus gain.
 * On gaining focus, the item to select comes from the optional ColumnEnquire, or else from the
 * current selection, clamped to the child range. onItemSelected re-enables a disabled item as
 * selection moves.
 */
package cn.calnovo.karaoke.box.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.calnovo.sdk.view.multiview.FocusStateMultiColumnView;

public class FocusStateMultiColumnViewFit extends FocusStateMultiColumnView{
	public FocusStateMultiColumnViewFit(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Spacing is given in AutoLayout design-width units, 10 vertical and 25 horizontal, and
		// scaled to the screen width.
		setVerticalSpacing(com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(10));
		setHorizontalSpacing(com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(25));
	}
	@Override
	public boolean isInTouchMode() {
		// Only on SDK 19, the view reports touch mode whenever it lacks focus; other versions
		// defer to the superclass.
		if(Build.VERSION.SDK_INT == 19){
			return ! hasFocus() || super.isInTouchMode();
		} else {
			return super.isInTouchMode();
		}
	}
	
	private ColumnEnquire columnEnquire;

	public interface ColumnEnquire {
		/**
		 * 返回获得焦点时要选中的索引值index
		 * @return 当前列控件索引值
		 */
		 int getColumnIndex();
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		if (gainFocus == false) {
			if (getSelectedView() != null) {
				getSelectedView().setEnabled(false);
			}
		} else {
			int index = 0;
			if (columnEnquire != null) {
				index = columnEnquire.getColumnIndex();
			} else {
				index = getSelectedItemPosition();
			}
			// Clamps to the last child: index 7 with 5 children becomes 4. A negative result, or
			// -1 from zero children, becomes 0 below.
			if (index >= getChildCount()) {
				index = getChildCount() - 1;
			}
			setSelection(index > 0 ? index : 0);
			if (getSelectedView() != null) {
				getSelectedView().setEnabled(true);
			}
		}
		// Exceptions from the superclass are discarded, and the selection and enabled state set
		// above stay in place.
		try {
			super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		} catch (Exception e) {}
	}

	public void setColumnEnquire(ColumnEnquire columnEnquire) {
		this.columnEnquire = columnEnquire;
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		// Re-enables an item that was disabled on focus loss once it is selected again.
		if (arg1 != null && ! arg1.isEnabled()) {
			arg1.setEnabled(true);
		}
		super.onItemSelected(arg0, arg1, arg2, arg3);
	}

}
