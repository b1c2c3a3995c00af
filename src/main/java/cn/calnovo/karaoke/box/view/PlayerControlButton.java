/*
 * Builds its icon and title views in code and keeps them in step with a two-form state. Each
 * setter stores one value and calls update, which picks the selected or normal icon and title from
 * currentState. Setters may come in any order; values still unset fall back to the normal form.
 */
package cn.calnovo.karaoke.box.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One button of the player's control bar: an icon over a title, each with a normal and a
 * "current state" form (e.g. play / pause, original / accompaniment).
 */
public class PlayerControlButton extends LinearLayout {
    private final ImageView iconView;
    private final TextView titleView;
    private int icon;
    private int iconSelected;
    private String title;
    private String titleSelected;
    private boolean currentState;

    public PlayerControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // The button takes its drawable state from its parent, and the icon takes it from the
        // button, so a state-list icon follows the parent's focus or press.
        setDuplicateParentStateEnabled(true);
        iconView = new ImageView(context);
        iconView.setDuplicateParentStateEnabled(true);
        titleView = new TextView(context);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setGravity(Gravity.CENTER);
        addView(iconView);
        addView(titleView);
    }

    public void setIcon(int resId) {
        icon = resId;
        update();
    }

    public void setIconSelected(int resId) {
        iconSelected = resId;
        update();
    }

    public void setTitle(String title) {
        this.title = title;
        update();
    }

    public void setTitleSelected(String title) {
        this.titleSelected = title;
        update();
    }

    public void setCurrentState(boolean currentState) {
        this.currentState = currentState;
        update();
    }

    private void update() {
        // A selected icon of 0 means none is set, so the normal icon is used; if neither is set,
        // the image is left as it was.
        int res = currentState && iconSelected != 0 ? iconSelected : icon;
        if (res != 0) {
            iconView.setImageResource(res);
        }
        titleView.setText(currentState && titleSelected != null ? titleSelected : title);
    }
}
