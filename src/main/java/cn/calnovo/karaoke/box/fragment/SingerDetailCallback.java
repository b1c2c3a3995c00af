/*
 * Stateless singleton Kotlin Function1 that casts its argument to SingerDetailBean, passes it to
 * HomeFragment.updateSingerStack and returns null to the caller.
 */
package cn.calnovo.karaoke.box.fragment;

import cn.calnovo.karaoke.box.model.net.SingerDetailBean;

import kotlin.jvm.functions.Function1;

public final class SingerDetailCallback implements Function1 {
   public static final SingerDetailCallback INSTANCE = new SingerDetailCallback();

    private SingerDetailCallback() {}

    @Override
    public final Object invoke(Object obj) {
        HomeFragment.updateSingerStack((SingerDetailBean) obj);
        return null;
    }
}
