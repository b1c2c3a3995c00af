/*
 * Holds the data of one EPG frame: background colour styles, background image strings, HomeTabNav
 * entries and EpgPage tabs. Each getter and setter passes the same reference through, with no
 * copying, checks or defaults, so a field left unset reads as null.
 */
package cn.calnovo.karaoke.box.model.net;

import com.calnovo.epg.model.BackColorStyle;
import com.calnovo.epg.model.EpgPage;

import java.util.ArrayList;
import java.util.List;

public final class EpgFrame {
    private ArrayList<BackColorStyle> bgColorGroup;
    private String[] bgImgGroup;
    private List<HomeTabNav> tabNavs;
    private List<? extends EpgPage> tabs;

    public final ArrayList<BackColorStyle> getBgColorGroup() {
        return this.bgColorGroup;
    }

    public final String[] getBgImgGroup() {
        return this.bgImgGroup;
    }

    public final List<HomeTabNav> getTabNavs() {
        return this.tabNavs;
    }

    /**
     * The unchecked cast returns the stored list itself, and its elements are whatever EpgPage
     * subtype setTabs received.
     */
    public final List<EpgPage> getTabs() {
        return (List<EpgPage>) this.tabs;
    }

    public final void setBgColorGroup(ArrayList<BackColorStyle> bgColorGroup) {
        this.bgColorGroup = bgColorGroup;
    }

    public final void setBgImgGroup(String[] bgImgGroup) {
        this.bgImgGroup = bgImgGroup;
    }

    public final void setTabNavs(List<HomeTabNav> tabNavs) {
        this.tabNavs = tabNavs;
    }

    public final void setTabs(List<? extends EpgPage> tabs) {
        this.tabs = tabs;
    }
}
