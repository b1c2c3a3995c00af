package com.calnovo.epg.model.target;

/**
 * Opens (or first downloads) an app by package name. downloadProgress (-1 when none) and
 * downloadState are kept on the tile's data while its download runs.
 */
public class TargetApkOpen {
    private String packageName;
    public int downloadProgress = -1;
    public String downloadState;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
