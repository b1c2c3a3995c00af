/*
 * Holds one recommended song list: the ns, type, id and optional groupType that address it, its
 * name, and a selection flag.
 */
package cn.calnovo.karaoke.box.model.net;

/**
 * A recommended song list; selected marks the one focused in the player.
 */
public class SongListInfo {
    private String ns;
    private String type;
    private String id;
    /**
     * This matches the groupType filter of MusicListPresenter.loadMusicList, whose shorter
     * overload passes null for it.
     */
    private String groupType;
    private String name;
    /**
     * This defaults to false, so every new item starts unselected until setSelected is called.
     */
    private boolean selected;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
