package com.calnovo.epg.model;

/**
 * An app of the device shown on a "selfApp" tile, found by its id.
 */
public class EpgSelfApp {
    public String appID;
    public String appName;
    public String packageName;

    public String getAppID() {
        return appID;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }
}
