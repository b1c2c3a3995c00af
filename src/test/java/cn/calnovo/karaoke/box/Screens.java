package cn.calnovo.karaoke.box;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.model.net.UserBean;
import cn.calnovo.karaoke.box.utils.UserInfoManager;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: starting the hub as the splash does, remote keys, and what the dialogs show. */
public final class Screens {
    /** Starts the hub for a user as user/info would give it (null: signed out). */
    public static ActivityController<MainActivity> start(Intent intent, UserBean user) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO");
        UserInfoManager.getInstance().updateUser(user);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        LocalBackend.settle();
        UserInfoManager.getInstance().updateUser(user); // as it was, whatever the start-up's user/info said
        return controller;
    }

    /** Registers the box with the server (MainService), as the splash does, and waits for its serial. */
    public static void register() throws InterruptedException {
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(),
                cn.calnovo.karaoke.box.service.MainService.class).setAction("ACTION_REGISTER_DEVICE"));
        org.junit.Assert.assertTrue(LocalBackend.await(
                () -> String.valueOf(cn.calnovo.karaoke.box.utils.DeviceInfo.getInstance().getSn()).startsWith("SN"), 15000));
    }

    /** A remote key: an arrow nothing handles moves the focus that way, as the window system does. */
    public static void press(Activity activity, int code) throws InterruptedException {
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focused = activity.getWindow().getDecorView().findFocus();
        if (!handled && direction != 0 && focused != null) {
            View next = focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        LocalBackend.await(() -> false, 300);
    }

    public static View inDialogs(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View found = dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
            if (found != null) return found;
        }
        return null;
    }

    public static boolean dialogShows(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && contains(dialog.getWindow().getDecorView(), text)) return true;
        }
        return false;
    }

    /** The view under view whose whole text is text, or null. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static boolean contains(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
