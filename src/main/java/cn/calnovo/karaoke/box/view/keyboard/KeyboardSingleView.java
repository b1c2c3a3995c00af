/*
 * Combines an on-screen keyboard panel with a read-only input field and clear and delete buttons.
 * Each key press appends the key's display text to the field and its value to the field's tag. The
 * tag thus holds the real keywords while the field shows what was typed, and clear and delete
 * change both together. Input is capped at 15 displayed characters.
 */
package cn.calnovo.karaoke.box.view.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.open.R;

public class KeyboardSingleView extends FrameLayout implements View.OnClickListener, KeyboardPanel.KeyInputListener {
    private EditText keywordsInput;
    private TextView clearButton, deleteButton;
    private FullPanelView fullPanel;
    /**
     * Touch-mode state of the input field, read once when the views are built.
     */
    private boolean inTouchMode = false;

    public KeyboardSingleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.layout_keyboard_fullscreen, this);
        // In the layout editor only the inflated layout is shown, and the fields stay null.
        if (isInEditMode()) return;
        keywordsInput = findViewById(R.id.keyboard_et_keywords);
        inTouchMode = keywordsInput.isInTouchMode();
        // The field cannot be clicked or focused, so its text changes only through the panel keys
        // and these buttons.
        keywordsInput.setClickable(false);
        keywordsInput.setFocusable(false);
        keywordsInput.setFocusableInTouchMode(false);

        clearButton = findViewById(R.id.keyboard_btn_clear);
        deleteButton = findViewById(R.id.keyboard_btn_delete);

        fullPanel = findViewById(R.id.keyboard_panel_full);
        fullPanel.setInputListener(this);


        clearButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    public void onKeyPressed(String text, String key) {
        // The limit counts displayed characters: with 15 shown, a further key only shows a toast
        // and changes neither the text nor the tag.
        if (keywordsInput.getText().length() >= 15) {
            ToastHelper.getInstance().showBottomText(getContext(), R.string.input_hasmax_length);
            return;
        }
        // A null tag starts as "", so a first key "A:1" makes the tag "1" and the text "A".
        keywordsInput.setTag((keywordsInput.getTag() == null ? "" : keywordsInput.getTag().toString()) + key);
        keywordsInput.setText(keywordsInput.getText().toString() + text);
    }

    public void clearInput() {
        // The field is null when built in the layout editor, so the check avoids a crash there.
        if (keywordsInput != null) {
            keywordsInput.setTag("");
            keywordsInput.getText().clear();
        }
    }

    public void resetPanel() {
        fullPanel.selectLabel(-1);
    }

    public EditText getEtKeywords() {
        return keywordsInput;
    }

    public String getRealKeywords() {
        String input = keywordsInput.getText().toString();
        // Prefers the tag, built from the value side of each key, over the shown text; the text is
        // returned only when no tag was ever set.
        return keywordsInput.getTag() != null ? keywordsInput.getTag().toString() : input;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.keyboard_btn_clear:
                // An empty field returns early and leaves the tag as it is.
                if (keywordsInput.getText().toString().length() < 1) {
                    return;
                }
                keywordsInput.setTag("");
                keywordsInput.getText().clear();
                break;
            case R.id.keyboard_btn_delete:
                String inputStr = keywordsInput.getText().toString();
                if (inputStr.length() < 1) {
                    return;
                }
                // Cuts the tag to one less than the shown text's length, so text "AB" with tag
                // "12" becomes "A" and "1"; this relies on the tag being at least as long as the
                // text.
                keywordsInput.setTag(keywordsInput.getTag().toString().substring(0, inputStr.length() - 1));
                keywordsInput.setText(inputStr.substring(0, inputStr.length() - 1));
                break;
        }
    }

    public void setChildFocusRoute(int nextFocusId) {
        // Pressing right from the clear button, or from the last key of each row, moves focus to
        // the given view id.
        clearButton.setNextFocusRightId(nextFocusId);
        for (int i = 0; i < fullPanel.getChildCount(); i++) {
            // If columns is 6, children 5, 11, 17 and so on are the row ends.
            if ((i + 1) % fullPanel.columns == 0) {
                fullPanel.getChildAt(i).setNextFocusRightId(nextFocusId);
            }
        }
    }
}
