/*
 * Model for one row of the play_list table, with serialNo as its key. Through ICompare, items are
 * matched by serialNo and ordered by addTime. addTime() and topTime() stamp the current time, and
 * the generated adapter stores both dates as numbers.
 */
package cn.calnovo.karaoke.box.model.dao;

import cn.calnovo.karaoke.box.model.lang.ICompare;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.sql.Date;

/**
 * <p>
 * 播放列表
 */
public class TablePlayList extends BaseModel implements ICompare {
    public String serialNo;
    public Date addTime;
    public String programSetID;
    public String programSetName;
    public Date topTime;
    /**
     * Not among the columns that TablePlayList_Table binds or loads, so this value exists only in
     * memory.
     */
    public MusicListInfoBean.MusicInfo musicInfo;

    public TablePlayList() {
    }

    public TablePlayList(String serialNo) {
        this.serialNo = serialNo;
    }

    public void addTime() {
        addTime = new Date(System.currentTimeMillis());
    }

    /**
     * Two entries with the same serialNo compare as the same song, whatever their times.
     */
    @Override
    public String compareKey() {
        return serialNo;
    }

    @Override
    public Object compareValue() {
        return addTime;
    }

    @Override
    public String toString() {
        return "TablePlayList{" +
                "serialNo='" + serialNo + '\'' +
                ", addTime=" + addTime +
                ", topTime=" + topTime +
                ", musicInfo=" + musicInfo +
                '}';
    }

    public void topTime() {
        topTime = new Date(System.currentTimeMillis());
    }

    /**
     * Adds the programSetID and programSetName TEXT columns in onPreMigrate, so an older play_list
     * table gets the fields this model now binds.
     */
    public static class MigrationProgramSet extends AlterTableMigration<TablePlayList> {

        public MigrationProgramSet(Class<TablePlayList> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            addColumn(SQLiteType.TEXT, "programSetID");
            addColumn(SQLiteType.TEXT, "programSetName");
        }
    }
}
