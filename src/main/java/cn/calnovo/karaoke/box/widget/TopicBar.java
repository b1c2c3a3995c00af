/*
 * Builds a horizontal, vertically centred row with a large white title followed by a smaller,
 * dimmer subtitle; the setters replace either text and the getters read back what each view shows.
 */
package cn.calnovo.karaoke.box.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A page's title line: the title and, after it, a subtitle such as the item count "(25)".
 */
public class TopicBar extends LinearLayout {
    private final TextView titleView;
    private final TextView subtitleView;

    public TopicBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        // Sizes are in scaled pixels, so they follow the user's font scale: 24 for the title, 18
        // for the subtitle.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        titleView.setTextColor(0xFFFFFFFF);
        subtitleView = new TextView(context);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        subtitleView.setTextColor(0xB3FFFFFF);
        // setPadding takes raw pixels, so this gap before the subtitle does not grow with screen
        // density.
        subtitleView.setPadding(12, 0, 0, 0);
        addView(titleView);
        addView(subtitleView);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setSubtitle(CharSequence subtitle) {
        subtitleView.setText(subtitle);
    }

    public CharSequence getTitleText() {
        return titleView.getText();
    }

    public CharSequence getSubtitleText() {
        return subtitleView.getText();
    }
}
