package cn.calnovo.karaoke.box.dialog;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import cn.calnovo.karaoke.box.open.R;

import com.calnovo.ui.dialog.base.BaseDialogFragment;
import com.calnovo.ui.dialog.config.DialogConfig;

/**
 * A spinner with an optional message over the page while something loads or uploads. The view
 * handed to setFocusView takes the focus back when the dialog goes.
 */
public class ProgressDialog extends BaseDialogFragment {
    private final DialogConfig config = new DialogConfig();
    private String message;
    private View focusView;
    private boolean outsideCancelable;

    /**
     * What the page is told about the dialog; the pages hand in none yet.
     */
    public interface Callback {
    }

    @Override
    public DialogConfig getConfig() {
        return config;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_progress;
    }

    @Override
    public int getThemeResId() {
        return R.style.dialog_universal;
    }

    public void showDialog(FragmentManager manager) {
        show(manager, "progress_dialog");
    }

    public void setMessage(String message) {
        this.message = message;
        bindMessage();
    }

    public void setOutsideCancelable(boolean outsideCancelable) {
        this.outsideCancelable = outsideCancelable;
        if (getDialog() != null) getDialog().setCanceledOnTouchOutside(outsideCancelable);
    }

    public void setCallback(Callback callback) {
    }

    public void setFocusView(View focusView) {
        this.focusView = focusView;
    }

    private void bindMessage() {
        View root = getView();
        if (root == null) return;
        TextView text = root.findViewById(R.id.progress_message);
        text.setText(message);
        text.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void initContent() {
        bindMessage();
        if (getDialog() != null) getDialog().setCanceledOnTouchOutside(outsideCancelable);
    }

    @Override
    public void releaseResources() {
        if (focusView != null) focusView.requestFocus();
        focusView = null;
    }
}
