package cn.calnovo.karaoke.box.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Focusable text button with compound drawables (the sidebar and empty-page buttons); the
 * icon shows the button's state through the drawable's own state list.
 */
public class DrawableTextView extends AppCompatTextView {
    public DrawableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
