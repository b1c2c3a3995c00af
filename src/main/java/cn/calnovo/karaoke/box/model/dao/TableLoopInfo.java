package cn.calnovo.karaoke.box.model.dao;

import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * 本地轮播: one song of the local loop, by serial number (table loop_info).
 */
public class TableLoopInfo extends BaseModel {
    public String serialNo;

    public TableLoopInfo() {
    }

    public TableLoopInfo(String serialNo) {
        this.serialNo = serialNo;
    }
}
