/*
 * Event sent when the play list is updated by ordering a song. Each of the three constructors
 * fills a different subset of fields, and every field it skips stays null or 0. The second
 * constructor sets type, groupType and size, and leaves addType at 0.
 */
package cn.calnovo.karaoke.box.model.event;

/**
 * <p>
 * 点歌更新列表 的通知事件
 */
public class EventAddPlayList {
    public String ns;
    public String id;
    public String operatorUuid;
    public int addType = 0;
    public String type;
    public String groupType;
    public int size;
    public String programSetID;
    public String programSetName;

    public EventAddPlayList(String ns, String id, int addType) {
        this.ns = ns;
        this.id = id;
        this.addType = addType;
    }

    public EventAddPlayList(String ns, String type, String id, String groupType, int size) {
        this.ns = ns;
        this.type = type;
        this.id = id;

        this.groupType = groupType;
        this.size = size;
    }

    public EventAddPlayList(String ns, String id, String operatorUuid, int addType) {
        this.ns = ns;
        this.id = id;
        this.operatorUuid = operatorUuid;
        this.addType = addType;
    }

}
