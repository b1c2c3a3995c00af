package com.calnovo.epg.model;

/**
 * An app tile of a page: the package it stands for and the id of its view, so download and install
 * events can find the tile.
 */
public class AppInfoWrapper {
    private final String packageName;
    private final int viewId;

    public AppInfoWrapper(String packageName, int viewId) {
        this.packageName = packageName;
        this.viewId = viewId;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getViewId() {
        return viewId;
    }
}
