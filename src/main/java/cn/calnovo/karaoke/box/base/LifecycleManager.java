package cn.calnovo.karaoke.box.base;

import android.app.Activity;
import android.view.KeyEvent;

import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;

/**
 * The main screen's lifecycle and keys as a channel sees them. The hooks do nothing by default and
 * no key is taken; a song without an accompaniment track can't switch to it.
 */
public class LifecycleManager implements KeyInterceptor {
    private static final LifecycleManager INSTANCE = new LifecycleManager();

    public static LifecycleManager getInstance() {
        return INSTANCE;
    }

    public void onCreate(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    /**
     * The player resumed a paused song.
     */
    public void notifyResume() {
    }

    /**
     * acc is the song's accompaniment track; 0 means it has none.
     */
    public boolean hasNoAccompaniment(MusicListInfoBean.MusicInfo musicInfo) {
        return musicInfo != null && musicInfo.getAcc() <= 0;
    }

    @Override
    public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        return false;
    }
}
