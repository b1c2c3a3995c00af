package com.calnovo.epg.model.target;

import java.util.List;

/**
 * A group of apps by package name; the first one installed on the device opens.
 */
public class TargetApkGroup {
    private List<String> packageNames;

    public List<String> getPackageNames() {
        return packageNames;
    }

    public void setPackageNames(List<String> packageNames) {
        this.packageNames = packageNames;
    }
}
