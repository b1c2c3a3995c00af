package com.calnovo.epg.model;

import java.util.List;

/**
 * Child data of a "tabs" tile: the tab names with their targets, the tab bar style and the style
 * of the list under it.
 */
public class EpgTabList {
    public List<EpgNameGroup> nameGroup;
    public EpgTabStyle tabsStyle;
    public EpgListStyle horizontalListStyle;

    public List<EpgNameGroup> getNameGroup() {
        return nameGroup;
    }

    public EpgTabStyle getTabsStyle() {
        return tabsStyle;
    }

    public EpgListStyle getHorizontalListStyle() {
        return horizontalListStyle;
    }
}
