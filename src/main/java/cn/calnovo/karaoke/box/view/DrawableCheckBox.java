/*
 * Shows, on each side of a check box, the child of that side's first-given drawable that matches
 * the view's current drawable state, after passing it through DrawableUtils.adjustDrawable. On
 * every state change the setter is re-run with the sides now on screen. The stored originals then
 * take the new state, and a fresh child is picked for each side.
 */
package cn.calnovo.karaoke.box.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import cn.calnovo.karaoke.box.utils.DrawableUtils;

public class DrawableCheckBox extends AppCompatCheckBox {

    // Original (stateful) drawables, kept so their current state can be re-applied on each state change
    private Drawable leftDrawable;
    private Drawable topDrawable;
    private Drawable rightDrawable;
    private Drawable bottomDrawable;

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable[] compoundDrawables = getCompoundDrawables();
        setCompoundDrawablesWithIntrinsicBounds(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        Drawable drawables = left;
        if (left != null) {
            if (this.leftDrawable == null) {
                this.leftDrawable = left;
            }
            // The state must be set before getCurrent() so that the chosen child reflects the
            // present state, not the previous one.
            this.leftDrawable.setState(getDrawableState());
            drawables = cn.calnovo.karaoke.box.utils.DrawableUtils.adjustDrawable(this.leftDrawable.getCurrent(), getResources());
        }
        Drawable drawables2 = top;
        if (top != null) {
            if (this.topDrawable == null) {
                this.topDrawable = top;
            }
            this.topDrawable.setState(getDrawableState());
            drawables2 = cn.calnovo.karaoke.box.utils.DrawableUtils.adjustDrawable(this.topDrawable.getCurrent(), getResources());
        }
        Drawable drawables3 = right;
        if (right != null) {
            if (this.rightDrawable == null) {
                this.rightDrawable = right;
            }
            this.rightDrawable.setState(getDrawableState());
            drawables3 = cn.calnovo.karaoke.box.utils.DrawableUtils.adjustDrawable(this.rightDrawable.getCurrent(), getResources());
        }
        Drawable drawables4 = bottom;
        if (bottom != null) {
            if (this.bottomDrawable == null) {
                this.bottomDrawable = bottom;
            }
            this.bottomDrawable.setState(getDrawableState());
            drawables4 = DrawableUtils.adjustDrawable(this.bottomDrawable.getCurrent(), getResources());
        }
        // The adjusted children are what reach super, so getCompoundDrawables() returns them
        // rather than the originals.
        super.setCompoundDrawablesWithIntrinsicBounds(drawables, drawables2, drawables3, drawables4);
    }

    protected DrawableCheckBox() {
        super(null);
    }

    public DrawableCheckBox(Context context) {
        super(context);
    }

    public DrawableCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
