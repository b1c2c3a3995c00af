package com.calnovo.epg.model.target;

import com.calnovo.epg.model.TargetBean;

/**
 * The data of a tile that opens something: its name and its target.
 */
public class TargetInfo {
    private String name;
    private TargetBean target;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TargetBean getTarget() {
        return target;
    }

    public void setTarget(TargetBean target) {
        this.target = target;
    }
}
