package cn.calnovo.karaoke.box.model.dao;

import com.raizlabs.android.dbflow.structure.BaseModel;

import java.sql.Date;

/**
 * 播放历史: one played song, by serial number, with the time it was last played (table play_history).
 */
public class TablePlayHistory extends BaseModel {
    public String serialNo;
    public Date playTime;

    public TablePlayHistory() {
    }

    public TablePlayHistory(String serialNo) {
        this.serialNo = serialNo;
        this.playTime = new Date(System.currentTimeMillis());
    }
}
