package cn.calnovo.karaoke.box.fragment;

import cn.calnovo.karaoke.box.fragment.base.BaseSplashFragment;

/**
 * The splash page SplashActivity shows: BaseSplashFragment's start-up with its default background
 * and advert.
 */
public class SplashFragment extends BaseSplashFragment {
}
