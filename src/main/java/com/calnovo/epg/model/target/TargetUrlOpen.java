/*
 * Plain holder for the four text fields that name a song list, each with a getter and setter. No
 * field is checked or given a default, so a field missing from the data reads as null.
 */
package com.calnovo.epg.model.target;

/**
 * Opens a song list page: the list's ns, type, id and group type.
 */
public class TargetUrlOpen {
    private String ns;
    private String type;
    private String id;
    private String groupType;

    public String getNs() {
        return ns;
    }

    public void setNs(String ns) {
        this.ns = ns;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }
}
