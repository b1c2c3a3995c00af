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

import java.util.List;

/**
 * Search keyboard: a field that shows the typed labels (its tag collects the key values, e.g.
 * pinyin initials), clear and delete buttons, and the key panel; it reports focus moves over the
 * keys and every input change to its listener.
 */
public class KeyboardView extends FrameLayout implements View.OnClickListener, KeyboardPanel.KeyInputListener {

    public interface OnKeyboardListener {
        void onFocusPositionChanged(int focusPosition);

        void onInputChanged(String input, String realKeywords);

        void onDelete();

        void onClear();
    }

    private static final int MAX_LENGTH = 15;

    /** The key panel. */
    public FullPanelView keyboardLayout;
    private EditText keywordsInput;
    private TextView clearButton;
    private TextView deleteButton;
    private OnKeyboardListener keyboardListener;
    private OnFocusChangeListener childFocusListener;

    public KeyboardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.layout_keyboard_fullscreen, this);
        keywordsInput = findViewById(R.id.keyboard_et_keywords);
        keywordsInput.setFocusable(false);
        keywordsInput.setFocusableInTouchMode(false);
        clearButton = findViewById(R.id.keyboard_btn_clear);
        deleteButton = findViewById(R.id.keyboard_btn_delete);
        keyboardLayout = findViewById(R.id.keyboard_panel_full);
        keyboardLayout.setInputListener(this);
        clearButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        watchKeyFocus();
    }

    private void watchKeyFocus() {
        List<View> labels = keyboardLayout.getLabels();
        if (labels == null) {
            return;
        }
        for (int i = 0; i < labels.size(); i++) {
            final int position = i;
            labels.get(i).setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus && keyboardListener != null) {
                    keyboardListener.onFocusPositionChanged(position);
                }
                if (childFocusListener != null) {
                    childFocusListener.onFocusChange(v, hasFocus);
                }
            });
        }
    }

    public EditText getEtKeywords() {
        return keywordsInput;
    }

    /** The key values typed (the field's tag), or the shown text when there are none. */
    public String getRealKeywords() {
        Object tag = keywordsInput.getTag();
        return tag != null ? tag.toString() : keywordsInput.getText().toString();
    }

    public void showKeyboard() {
        keyboardLayout.setVisibility(VISIBLE);
        keyboardLayout.selectLabel(0);
    }

    public boolean isKeyboardVisible() {
        return keyboardLayout.getVisibility() == VISIBLE && isShown();
    }

    /** RIGHT from the keys of the last column and from the delete button goes to this view. */
    public void setChildFocusRoute(int nextFocusId) {
        deleteButton.setNextFocusRightId(nextFocusId);
        for (int i = 0; i < keyboardLayout.getChildCount(); i++) {
            if ((i + 1) % keyboardLayout.columns == 0 || i == keyboardLayout.getChildCount() - 1) {
                keyboardLayout.getChildAt(i).setNextFocusRightId(nextFocusId);
            }
        }
    }

    /** UP from the clear and delete buttons goes to this view. */
    public void setChildUpFocusRoute(int nextFocusId) {
        clearButton.setNextFocusUpId(nextFocusId);
        deleteButton.setNextFocusUpId(nextFocusId);
    }

    public void setChildOnFocusChangeListener(OnFocusChangeListener listener) {
        childFocusListener = listener;
        clearButton.setOnFocusChangeListener(listener);
        deleteButton.setOnFocusChangeListener(listener);
        watchKeyFocus();
    }

    public void setOnKeyboardListener(OnKeyboardListener listener) {
        this.keyboardListener = listener;
    }

    @Override
    public void onKeyPressed(String text, String key) {
        if (keywordsInput.getText().length() >= MAX_LENGTH) {
            ToastHelper.getInstance().showBottomText(getContext(), R.string.input_hasmax_length);
            return;
        }
        keywordsInput.setTag((keywordsInput.getTag() == null ? "" : keywordsInput.getTag().toString()) + key);
        keywordsInput.setText(keywordsInput.getText().toString() + text);
        notifyInput();
    }

    @Override
    public void onClick(View v) {
        String input = keywordsInput.getText().toString();
        if (input.isEmpty()) {
            return;
        }
        if (v == clearButton) {
            keywordsInput.setTag("");
            keywordsInput.getText().clear();
            if (keyboardListener != null) {
                keyboardListener.onClear();
            }
        } else if (v == deleteButton) {
            String keys = keywordsInput.getTag() == null ? "" : keywordsInput.getTag().toString();
            keywordsInput.setTag(keys.substring(0, Math.max(0, Math.min(keys.length(), input.length()) - 1)));
            keywordsInput.setText(input.substring(0, input.length() - 1));
            if (keyboardListener != null) {
                keyboardListener.onDelete();
            }
        }
        notifyInput();
    }

    private void notifyInput() {
        if (keyboardListener != null) {
            keyboardListener.onInputChanged(keywordsInput.getText().toString(), getRealKeywords());
        }
    }
}
