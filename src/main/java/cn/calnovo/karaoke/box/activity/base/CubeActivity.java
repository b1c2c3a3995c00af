package cn.calnovo.karaoke.box.activity.base;

import androidx.viewbinding.ViewBinding;

import cn.calnovo.karaoke.box.playback.PlayerControl;
import cn.calnovo.karaoke.box.player.core.PlayerManager;

/**
 * Base of the main screen: a BaseActivity that takes EventBus events, since the main screen
 * handles the app's events (orders, keys, player and network changes).
 */
public abstract class CubeActivity<VB extends ViewBinding> extends BaseActivity<VB> {

    @Override
    public boolean needsEventBus() {
        return true;
    }

    /**
     * The player this screen drives.
     */
    public PlayerControl getMediaPlayer() {
        return PlayerManager.getInstance();
    }
}
