package com.calnovo.epg.model;

/**
 * One entry of a "tabs" tile's name group: the tab name and what it opens (for a home sub tab,
 * target.targetData is the screen id of the page it shows).
 */
public class EpgNameGroup {
    public String name;
    public TargetBean target;

    public String getName() {
        return name;
    }

    public TargetBean getTarget() {
        return target;
    }
}
