package cn.calnovo.karaoke.box.activity.base;

import androidx.viewbinding.ViewBinding;

/**
 * Base of the main screen: a BaseActivity that takes EventBus events, since the main screen
 * handles the app's events (orders, keys, player and network changes).
 */
public abstract class CubeActivity<VB extends ViewBinding> extends BaseActivity<VB> {

    @Override
    public boolean needsEventBus() {
        return true;
    }
}
