/*
 * Key listener that DialogCallback installs on the pay dialog. A key-down of Back or Escape
 * dismisses that dialog when canceledOnTouchOutside was true, or opens the activity's exit dialog
 * otherwise, and consumes the event. Other keys and key-ups pass through.
 */
package cn.calnovo.karaoke.box.activity.base;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.calnovo.ui.dialog.UniversalDialog;

class KeyBackListener implements DialogInterface.OnKeyListener {
    final DialogCallback callback;
    final UniversalDialog dialog;

    KeyBackListener(DialogCallback callback, UniversalDialog dialog) {
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int kc = event.getKeyCode();
            if (kc == KeyEvent.KEYCODE_BACK || kc == KeyEvent.KEYCODE_ESCAPE) {
                if (callback.dismissOnly) {
                    this.dialog.dismissAllowingStateLoss();
                } else {
                    callback.activity.showExitDialog();
                }
                return true;
            }
        }
        return false;
    }
}
