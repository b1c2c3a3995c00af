/*
 * A vertical, centred spinner with a message line under it. show and hide switch the whole view,
 * while setMessage decides only whether the text line appears.
 */
package cn.calnovo.karaoke.box.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Loading indicator laid over a list: a spinner and an optional message.
 */
public class ProgressView extends LinearLayout {
    private final TextView messageView;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        addView(new ProgressBar(context));
        messageView = new TextView(context);
        messageView.setTextColor(0xFFFFFFFF);
        messageView.setVisibility(GONE);
        addView(messageView);
    }

    public ProgressView setMessage(String message) {
        messageView.setText(message);
        // An empty or null message hides the text line, so the spinner stands alone; returning
        // this lets a call chain into show().
        messageView.setVisibility(TextUtils.isEmpty(message) ? GONE : VISIBLE);
        return this;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /** Hides it and drops the message. */
    public void dismiss() {
        // Clearing through setMessage also hides the text line, so a later show() without a
        // message shows only the spinner.
        setMessage("");
        setVisibility(GONE);
    }
}
