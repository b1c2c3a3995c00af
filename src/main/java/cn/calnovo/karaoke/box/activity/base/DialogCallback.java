package cn.calnovo.karaoke.box.activity.base;

import com.calnovo.ui.dialog.UniversalDialog;

/**
 * Pay dialog listener: clears the saved payment arguments once the dialog is cancelled and
 * installs the Back key handling. dismissOnly carries canceledOnTouchOutside.
 */
class DialogCallback implements UniversalDialog.LifecycleListener {
    final BaseActivity activity;
    final boolean dismissOnly;

    DialogCallback(BaseActivity activity, boolean dismissOnly) {
        this.activity = activity;
        this.dismissOnly = dismissOnly;
    }

    @Override
    public void onStateChange(boolean shown) {
        if (shown) {
            activity.clearPendingBundle();
        }
    }

    @Override
    public void onReady(UniversalDialog dialog) {
        if (dialog == null) return;
        dialog.getDialog().setOnKeyListener(new KeyBackListener(this, dialog));
    }
}
