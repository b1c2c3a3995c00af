package com.calnovo.sdk.view.titleview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import java.util.ArrayList;

/**
 * Row of home tab titles. Focus entering the row from outside lands on the checked tab, not on
 * whichever tab lies nearest.
 */
public class MainTitleGroup2 extends RadioGroup {
    public MainTitleGroup2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        View checked = getCheckedRadioButtonId() != NO_ID ? findViewById(getCheckedRadioButtonId()) : null;
        if (!hasFocus() && checked != null && checked.isShown() && checked.isFocusable()) {
            views.add(checked);
            return;
        }
        super.addFocusables(views, direction, focusableMode);
    }
}
