package com.calnovo.epg.model;

/**
 * Style of the horizontal list below a "tabs" tile; listType comes from the tab style's listStyle.
 */
public class EpgListStyle {
    public String listType;

    public void setListType(String listType) {
        this.listType = listType;
    }
}
