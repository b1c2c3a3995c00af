package cn.calnovo.karaoke.box.view.keyboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.calnovo.karaoke.box.open.R;

import java.util.List;

import me.jessyan.autosize.utils.AutoSizeUtils;

/**
 * Base of the on-screen key panels: the label array and the column count come from the layout
 * (kp_labels, kp_columns), sizes from the subclass defaults (mm); the labels are built once the
 * panel is inflated, and a pressed key goes to the input listener.
 */
public abstract class KeyboardPanel extends FrameLayout {

    public interface KeyInputListener {
        /** text: what the key shows; key: what it stands for (e.g. a pinyin initial). */
        void onKeyPressed(String text, String key);
    }

    protected int labelsResId;
    protected int columns;
    protected int labelWidth;
    protected int labelHeight;
    protected int horizontalSpacing;
    protected int verticalSpacing;
    protected KeyInputListener inputListener;

    public KeyboardPanel(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KeyboardPanel);
        labelsResId = a.getResourceId(R.styleable.KeyboardPanel_kp_labels, 0);
        columns = a.getInt(R.styleable.KeyboardPanel_kp_columns, getDefaultColumn());
        a.recycle();
        if (columns <= 0) {
            columns = getDefaultColumn();
        }
        labelWidth = AutoSizeUtils.mm2px(context, getDefaultLabelWidth());
        labelHeight = AutoSizeUtils.mm2px(context, getDefaultLabelHeight());
        horizontalSpacing = AutoSizeUtils.mm2px(context, getDefaultLabelHorizontalSpacing());
        verticalSpacing = AutoSizeUtils.mm2px(context, getDefaultLabelVerticalSpacing());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        buildLabels();
    }

    public abstract void buildLabels();

    public abstract int getDefaultColumn();

    public abstract int getDefaultLabelWidth();

    public abstract int getDefaultLabelHeight();

    public abstract int getDefaultLabelHorizontalSpacing();

    public abstract int getDefaultLabelVerticalSpacing();

    public abstract List<View> getLabels();

    public void setInputListener(KeyInputListener listener) {
        this.inputListener = listener;
    }

    /** Focuses the key at index; -1 takes the focus off every key. */
    public void selectLabel(int index) {
        List<View> labels = getLabels();
        if (labels == null) {
            return;
        }
        if (index >= 0 && index < labels.size()) {
            labels.get(index).requestFocus();
        } else {
            View focused = findFocus();
            if (focused != null) {
                focused.clearFocus();
            }
        }
    }
}
