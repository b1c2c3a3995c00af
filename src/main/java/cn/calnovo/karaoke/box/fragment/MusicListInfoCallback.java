/*
 * Stateless singleton Kotlin Function1 that casts its argument to MusicListInfoBean, passes it to
 * HomeFragment.updateSongStack and returns null to the caller.
 */
package cn.calnovo.karaoke.box.fragment;

import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;

import kotlin.jvm.functions.Function1;

public final class MusicListInfoCallback implements Function1 {
   public static final MusicListInfoCallback INSTANCE = new MusicListInfoCallback();

    private MusicListInfoCallback() {}

    @Override
    public final Object invoke(Object obj) {
        HomeFragment.updateSongStack((MusicListInfoBean) obj);
        return null;
    }
}
