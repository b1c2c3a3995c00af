package cn.calnovo.karaoke.box.db;

import cn.calnovo.karaoke.box.model.dao.TablePlayHistory;
import cn.calnovo.karaoke.box.model.dao.TablePlayHistory_Table;
import cn.calnovo.karaoke.box.model.dao.TablePlayList;
import cn.calnovo.karaoke.box.model.dao.TablePlayList_Table;
import cn.calnovo.karaoke.box.model.response.MusicInfo_Table;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean.MusicInfo;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Where;

/**
 * The song lists kept in calnovo_db, as queries on media_info.
 */
public final class DbQueries {
    private DbQueries() {
    }

    /** Played songs, the most recently played first. */
    public static Where<MusicInfo> recentHistory() {
        return SQLite.select().from(MusicInfo.class)
                .innerJoin(TablePlayHistory.class)
                .on(MusicInfo_Table.serial_no.withTable().eq(TablePlayHistory_Table.serialNo.withTable()))
                .orderBy(TablePlayHistory_Table.playTime.withTable(), false);
    }

    /** Ordered songs: those put on top first (latest top first), then in the order they were added. */
    public static Where<MusicInfo> recentOrdered() {
        return SQLite.select().from(MusicInfo.class)
                .innerJoin(TablePlayList.class)
                .on(MusicInfo_Table.serial_no.withTable().eq(TablePlayList_Table.serialNo.withTable()))
                .orderBy(TablePlayList_Table.topTime.withTable(), false)
                .orderBy(TablePlayList_Table.addTime.withTable(), true);
    }
}
