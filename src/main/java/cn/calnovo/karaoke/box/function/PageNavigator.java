package cn.calnovo.karaoke.box.function;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import cn.calnovo.karaoke.box.app.AppActivityRegistry;

/**
 * Hands a remote key from a push to the screen in front, as if pressed on the remote (down, then
 * up, on the main thread). Declines when no screen of the app is in front.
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
            activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
            activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
        });
        return true;
    }
}
