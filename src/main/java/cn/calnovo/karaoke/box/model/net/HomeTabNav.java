/*
 * An EpgPage that can hold child HomeTabNav entries, so tabs nest into a tree of any depth;
 * hasSubTabs is true only for a non-null, non-empty child list.
 */
package cn.calnovo.karaoke.box.model.net;

import com.calnovo.epg.model.EpgPage;

import java.util.Collection;
import java.util.List;

public final class HomeTabNav extends EpgPage {
    private List<HomeTabNav> subTabNavs;

    public final List<HomeTabNav> getSubTabNavs() {
        return this.subTabNavs;
    }

    public final boolean hasSubTabs() {
        Collection subTabNavs = this.subTabNavs;
        return !(subTabNavs == null || subTabNavs.isEmpty());
    }

    public final void setSubTabNavs(List<HomeTabNav> subTabNavs) {
        this.subTabNavs = subTabNavs;
    }
}
