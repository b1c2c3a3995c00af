package cn.calnovo.karaoke.box.base;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * Sees a key before the activity; true when it took the key.
 */
public interface KeyInterceptor {
    boolean onKeyDown(Activity activity, int keyCode, KeyEvent event);
}
