package cn.calnovo.karaoke.box.model.dao;

import com.raizlabs.android.dbflow.structure.BaseModel;

import java.sql.Date;

/**
 * 音乐收藏: a favourite kept locally until it is uploaded, by serial number, with the time it was
 * changed (table music_collection).
 */
public class TableMusicCollection extends BaseModel {
    public String serialNo;
    public Date updateTime;

    public TableMusicCollection() {
    }

    public TableMusicCollection(String serialNo) {
        this.serialNo = serialNo;
        this.updateTime = new Date(System.currentTimeMillis());
    }
}
