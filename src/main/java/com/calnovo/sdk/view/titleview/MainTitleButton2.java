/*
 * Radio button used as a tab title that restyles itself whenever its focus or checked state
 * changes. onFocusChange and setChecked both end in updateState, which picks background, text
 * colour and left icon from those two states; each setter also calls updateState so new values
 * show at once. Gaining focus checks the button, so moving the D-pad across tabs switches the tab.
 */
package com.calnovo.sdk.view.titleview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * A home tab title. Focus checks it (a TV tab follows the D-pad); focused it shows the focus
 * background, and focused or checked it takes the focus text colour and the selected icon.
 */
public class MainTitleButton2 extends AppCompatRadioButton implements View.OnFocusChangeListener {
    private Drawable focusBackground;
    private Drawable leftDefaultDrawable;
    private Drawable leftSelectedDrawable;
    /**
     * Focused or checked text is opaque white by default; the other state uses white at alpha
     * 0xB3.
     */
    private int focusInnerColor = 0xFFFFFFFF;
    private int defaultInnerColor = 0xB3FFFFFF;
    private OnFocusChangeListener viewFocusListener;

    public MainTitleButton2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(null);
        setFocusable(true);
        // The button listens to itself; outside code should use setViewOnFocusChangeListener,
        // because setOnFocusChangeListener would replace this listener.
        super.setOnFocusChangeListener(this);
        updateState();
    }

    public void setTitleText(String text) {
        setText(text);
    }

    public void setFocusBackgroundDrawable(Drawable drawable) {
        focusBackground = drawable;
        updateState();
    }

    public void setFocusInnerColor(int color) {
        focusInnerColor = color;
        updateState();
    }

    public void setDefaultInnerColor(int color) {
        defaultInnerColor = color;
        updateState();
    }

    public void setLeftDefaultDrawable(Drawable drawable) {
        leftDefaultDrawable = drawable;
        updateState();
    }

    public void setLeftSelectedDrawable(Drawable drawable) {
        leftSelectedDrawable = drawable;
        updateState();
    }

    /** Listener told of focus changes after the button has updated its own look. */
    public void setViewOnFocusChangeListener(OnFocusChangeListener listener) {
        viewFocusListener = listener;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && !isChecked()) {
            // Checking on focus lets the group uncheck the previous tab; setChecked also calls
            // updateState.
            setChecked(true);
        }
        updateState();
        if (viewFocusListener != null) {
            viewFocusListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        updateState();
    }

    private void updateState() {
        boolean lit = hasFocus() || isChecked();
        // The background shows only while focused; a checked tab without focus keeps the lit text
        // and icon but no background.
        setBackground(hasFocus() ? focusBackground : null);
        setTextColor(lit ? focusInnerColor : defaultInnerColor);
        Drawable icon = lit && leftSelectedDrawable != null ? leftSelectedDrawable : leftDefaultDrawable;
        // setCompoundDrawables draws with the drawable's current bounds, so empty bounds are set
        // to the intrinsic size here or the icon would not appear.
        if (icon != null && icon.getBounds().isEmpty()) {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }
        setCompoundDrawables(icon, null, null, null);
    }
}
