/*
 * Lays out a grid of keyboard keys from a string array resource, placing each key as a focusable
 * TextView by absolute margins. Each entry is either plain text or "display:value": the display
 * part is shown, the value goes into the tag, and a click hands both to the panel's input
 * listener. Key size and spacing come from inherited fields, which applyLayout recomputes and
 * setLabels leaves as they are. Building discards the previous keys first.
 */
package cn.calnovo.karaoke.box.view.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.calnovo.karaoke.box.open.R;

import java.util.ArrayList;
import java.util.List;

import me.jessyan.autosize.utils.AutoSizeUtils;

public class FullPanelView extends KeyboardPanel implements View.OnClickListener {
    private String[] labelTexts;
    private List<View> labels;

    public FullPanelView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Only loads the texts; no keys are created here.
        if (labelsResId > 0) {
            labelTexts = getResources().getStringArray(labelsResId);
        }
    }

    @Override
    public void buildLabels() {
        // Without texts there is nothing to build, and any existing keys stay.
        if (labelTexts == null) {
            return;
        }
        if (labels == null) {
            labels = new ArrayList<>();
        } else {
            labels.clear();
        }
        // Old key views are dropped so repeated builds do not stack keys on top of each other.
        removeAllViews();
        for (int i = 0; i < labelTexts.length; i++) {
            String text = labelTexts[i];
            String[] texts = text.split(":");
            // Keys fill the grid row by row using the inherited columns. With 6 columns, entry 7
            // goes to row 1, column 1, so top is labelHeight + verticalSpacing and left is
            // labelWidth + horizontalSpacing.
            int top = (i / columns) * (labelHeight + verticalSpacing);
            int left = (i % columns) * (labelWidth + horizontalSpacing);
            TextView tv_label = new TextView(getContext());
            tv_label.setGravity(Gravity.CENTER);
            tv_label.setTextColor(getResources().getColor(R.color.keyboard_white));
            tv_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.key_board_text_size_1));
            tv_label.setBackgroundResource(R.drawable.selector_keyboard_label);
            tv_label.setFocusable(true);
            tv_label.setIncludeFontPadding(false);
            tv_label.setOnClickListener(this);
            tv_label.setText(texts[0]);
            // An entry "A:1" shows A and is tagged 1; an entry without a colon uses its text as
            // both.
            tv_label.setTag(texts.length > 1 ? texts[1] : texts[0]);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(labelWidth, labelHeight);
            layoutParams.topMargin = top;
            layoutParams.leftMargin = left;
            this.labels.add(tv_label);
            addView(tv_label, layoutParams);
        }
    }

    public void applyLayout(int labelsResId, boolean batchCalc) {
        // Batch mode uses a fixed 80 by 72 key with no horizontal gap and a vertical gap of 1
        // pixel, left unconverted. Otherwise the panel defaults below are converted from layout
        // millimetres to pixels.
        if (batchCalc) {
            labelWidth = AutoSizeUtils.mm2px(getContext(), 80);
            labelHeight = AutoSizeUtils.mm2px(getContext(), 72);
            horizontalSpacing = 0;
            verticalSpacing = 1;
        } else {
            labelWidth = AutoSizeUtils.mm2px(getContext(), getDefaultLabelWidth());
            labelHeight = AutoSizeUtils.mm2px(getContext(), getDefaultLabelHeight());
            horizontalSpacing = AutoSizeUtils.mm2px(getContext(), getDefaultLabelHorizontalSpacing());
            verticalSpacing = AutoSizeUtils.mm2px(getContext(), getDefaultLabelVerticalSpacing());
        }
        // A non-positive id is only recorded; keys are rebuilt only when a new array is loaded.
        this.labelsResId = labelsResId;
        if (labelsResId > 0) {
            labelTexts = getResources().getStringArray(this.labelsResId);
            buildLabels();
        }
    }

    @Override
    public int getDefaultColumn() {
        return 6;
    }

    @Override
    public int getDefaultLabelHeight() {
        return 80;
    }

    @Override
    public int getDefaultLabelHorizontalSpacing() {
        return 0;
    }

    @Override
    public int getDefaultLabelVerticalSpacing() {
        return 6;
    }

    @Override
    public int getDefaultLabelWidth() {
        return 80;
    }

    @Override
    public List<View> getLabels() {
        return labels;
    }

    @Override
    public void onClick(final View v) {
        if (inputListener != null) {
            // Sends the shown text and the tag value; every key built here carries a non-null tag.
            inputListener.onKeyPressed(((TextView) v).getText().toString(), v.getTag().toString());
        }
    }

    public void setLabels(int labelsResId) {
        // Unlike applyLayout, this keeps the current key size and spacing.
        this.labelsResId = labelsResId;
        if (labelsResId > 0) {
            labelTexts = getResources().getStringArray(this.labelsResId);
            buildLabels();
        }
    }
}
