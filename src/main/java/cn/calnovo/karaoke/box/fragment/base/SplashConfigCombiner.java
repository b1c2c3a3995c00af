/*
 * Function4 that takes four combined results and hands them, together with a fixed mode and
 * timeout, to BaseSplashFragment.handleConfigDataSafely. It passes the fourth value on unchanged.
 */
package cn.calnovo.karaoke.box.fragment.base;

import cn.calnovo.karaoke.box.model.net.AllocConfigBean;
import cn.calnovo.karaoke.box.model.net.BootConfigBean;
import cn.calnovo.karaoke.box.model.net.ModelDecodeBean;

import io.reactivex.functions.Function4;

public final class SplashConfigCombiner implements Function4 {
    public final BaseSplashFragment fragment;
    public final int mode;
    public final int timeout;

    public SplashConfigCombiner(BaseSplashFragment fragment, int mode, int timeout) {
        this.fragment = fragment;
        this.mode = mode;
        this.timeout = timeout;
    }

    @Override
    public final Object apply(Object bootConfig, Object allocConfig, Object modelDecode, Object firstLogin) throws Exception {
        // Each Object is cast to its expected type, so a value of any other type throws
        // ClassCastException out of apply.
        fragment.handleConfigDataSafely(this.mode, this.timeout, (BootConfigBean) bootConfig, (AllocConfigBean) allocConfig, (ModelDecodeBean) modelDecode, (Boolean) firstLogin);
        // The first-login Boolean is returned as is, so downstream receives the same flag.
        return firstLogin;
    }
}
