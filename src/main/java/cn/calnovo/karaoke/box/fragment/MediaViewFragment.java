/*
 * Uses MediaViewFragmentBase as is; its pause override only forwards to the base.
 */
package cn.calnovo.karaoke.box.fragment;

import cn.calnovo.karaoke.box.fragment.base.MediaViewFragmentBase;

public class MediaViewFragment extends MediaViewFragmentBase {
    @Override
    public void onPauseStateChanged(boolean isPause) {
        super.onPauseStateChanged(isPause);
    }
}
