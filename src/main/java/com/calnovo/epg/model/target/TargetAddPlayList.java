package com.calnovo.epg.model.target;

/**
 * Adds a whole song list to the play list: the list's ns, type, id, group type and how many
 * songs to take.
 */
public class TargetAddPlayList {
    private String ns;
    private String type;
    private String id;
    private String groupType;
    private int size;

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

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
