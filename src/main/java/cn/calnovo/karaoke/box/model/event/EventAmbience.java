/*
 * Event carrying an int type and a rank name and id; the name and id getters return "" in place of
 * null.
 */
package cn.calnovo.karaoke.box.model.event;

import lombok.Getter;
import lombok.Setter;

public class EventAmbience {

    @Getter
    private int type;
    @Setter
    private String rankName;
    @Setter
    private String rankId;

    public String getRankName() {
        return rankName == null ? "" : rankName;
    }

    public String getRankId() {
        return rankId == null ? "" : rankId;
    }

    public void setType(int type) {
        this.type = type;
    }

}
