package com.calnovo.epg.model;

/**
 * What a tile or item opens: targetType ("urlOpen", "pageOpen", "webOpen"...) and the target's
 * own data as JSON text, parsed by the opener into the matching target class.
 */
public class TargetBean {
    private String targetType;
    private String targetData;

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public String getTargetData() {
        return targetData;
    }

    public void setTargetData(String targetData) {
        this.targetData = targetData;
    }

    @Override
    public String toString() {
        return "TargetBean{" +
                "targetType='" + targetType + '\'' +
                ", targetData='" + targetData + '\'' +
                '}';
    }
}
