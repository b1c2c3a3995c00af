package cn.calnovo.karaoke.box.function;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import cn.calnovo.karaoke.box.app.AppActivityRegistry;

/**
 * Hands a remote key from a push to the screen in front, as if pressed on the remote (down, then
 * up, on the main thread): a dialog shown over it takes the key first, as it has the focus.
 * Declines when no screen of the app is in front.
 */
public class PageNavigator {
    private static final PageNavigator INSTANCE = new PageNavigator();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PageNavigator() {
    }

    public static PageNavigator getInstance() {
        return INSTANCE;
    }

    public boolean navigateTo(Context context, int keyCode) {
        final AppCompatActivity activity = AppActivityRegistry.getInstance().getTopActivity();
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        mainHandler.post(() -> {
            long now = SystemClock.uptimeMillis();
            Window.Callback target = shownDialog(activity.getSupportFragmentManager());
            if (target == null) target = activity;
            target.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
            target.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
        });
        return true;
    }

    /** The newest dialog shown by a fragment of this manager or of its fragments' own managers, or null. */
    private static Dialog shownDialog(FragmentManager manager) {
        List<Fragment> fragments = manager.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (!fragment.isAdded()) continue;
            Dialog dialog = shownDialog(fragment.getChildFragmentManager());
            if (dialog == null && fragment instanceof DialogFragment) dialog = ((DialogFragment) fragment).getDialog();
            if (dialog != null && dialog.isShowing()) return dialog;
        }
        return null;
    }
}
