package cn.calnovo.karaoke.box.storage;

import android.content.SharedPreferences;

import cn.calnovo.karaoke.box.db.DbQueries;
import cn.calnovo.karaoke.box.model.dao.TableLoopInfo;
import cn.calnovo.karaoke.box.model.dao.TableLoopInfo_Table;
import cn.calnovo.karaoke.box.model.dao.TableMusicCollection;
import cn.calnovo.karaoke.box.model.dao.TableMusicCollection_Table;
import cn.calnovo.karaoke.box.model.dao.TablePlayHistory;
import cn.calnovo.karaoke.box.model.dao.TablePlayList;
import cn.calnovo.karaoke.box.model.dao.TablePlayList_Table;
import cn.calnovo.karaoke.box.model.response.MusicInfo_Table;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean.MusicInfo;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.From;
import com.raizlabs.android.dbflow.sql.language.SQLOperator;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.queriable.AsyncQuery;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The songs kept on the box: play history, the ordered list, the loop list, favourites waiting
 * for upload (calnovo_db), and the names of the song files in the download cache.
 */
public final class CollectionCache {
    /** down_state of a song whose file is on the box. */
    private static final int DOWNLOADED = 3;
    private static final String PREFS = "collection_cache";
    private static final String KEY_CACHED_FILES = "cached_files";

    private CollectionCache() {
    }

    // Download cache: song files, named by serial number.

    private static SharedPreferences prefs() {
        return FlowManager.getContext().getSharedPreferences(PREFS, 0);
    }

    /** Records a file of the download cache. */
    public static synchronized void addCachedFile(String fileName) {
        Set<String> names = new HashSet<>(prefs().getStringSet(KEY_CACHED_FILES, new HashSet<String>()));
        if (names.add(fileName)) {
            prefs().edit().putStringSet(KEY_CACHED_FILES, names).apply();
        }
    }

    public static synchronized boolean isDownloaded(String serialNo) {
        return prefs().getStringSet(KEY_CACHED_FILES, new HashSet<String>()).contains(serialNo);
    }

    // media_info

    public static From<MusicInfo> selectMusicInfo() {
        return SQLite.select().from(MusicInfo.class);
    }

    private static MusicInfo findMusicInfo(String serialNo) {
        return selectMusicInfo().where(MusicInfo_Table.serial_no.is(serialNo)).querySingle();
    }

    public static void updateDownState(String serialNo, int state) {
        MusicInfo info = findMusicInfo(serialNo);
        if (info != null) {
            info.mDownState = state;
            info.update();
        }
    }

    /** Sets the song's charge (MusicInfo.CHARGE_*), as the server reported it. */
    public static void updateSongState(String serialNo, int charge) {
        MusicInfo info = findMusicInfo(serialNo);
        if (info != null) {
            info.setCharge(charge);
            info.update();
        }
    }

    /** A page of the downloaded songs whose initials start with abbr. */
    public static List<MusicInfo> queryMusicList(String abbr, int pageSize, int page) {
        return selectMusicInfo()
                .where(MusicInfo_Table.down_state.is(DOWNLOADED))
                .and(MusicInfo_Table.abbr_norm.like(abbr + "%"))
                .limit(pageSize)
                .offset(Math.max(0, page - 1) * pageSize)
                .queryList();
    }

    // play_history

    /** Puts the song at the top of the play history. */
    public static void recordPlay(String serialNo) {
        new TablePlayHistory(serialNo).save();
    }

    public static AsyncQuery<MusicInfo> queryPlayHistory(QueryTransaction.QueryResultListCallback<MusicInfo> callback) {
        return DbQueries.recentHistory().async().queryListResultCallback(callback);
    }

    // play_list

    public static AsyncQuery<MusicInfo> queryPlayList(QueryTransaction.QueryResultListCallback<MusicInfo> callback) {
        return DbQueries.recentOrdered().async().queryListResultCallback(callback);
    }

    /** Puts the ordered song first: the list is ordered by top time, the latest first. */
    public static void topBySerialNo(String serialNo) {
        TablePlayList row = SQLite.select().from(TablePlayList.class)
                .where(TablePlayList_Table.serialNo.is(serialNo)).querySingle();
        if (row != null) {
            row.topTime();
            row.update();
        }
    }

    public static <T> void delete(Class<T> table, SQLOperator condition) {
        SQLite.delete(table).where(condition).execute();
    }

    // loop_info

    /** The songs of the local loop. */
    public static From<MusicInfo> playListMusicQuery() {
        return SQLite.select().from(MusicInfo.class)
                .innerJoin(TableLoopInfo.class)
                .on(MusicInfo_Table.serial_no.withTable().eq(TableLoopInfo_Table.serialNo.withTable()));
    }

    // music_collection

    public static long getCount() {
        return SQLite.selectCountOf().from(TableMusicCollection.class).count();
    }

    public static List<TableMusicCollection> getAllMusicCollections() {
        return SQLite.select().from(TableMusicCollection.class).queryList();
    }

    public static void clear() {
        SQLite.delete(TableMusicCollection.class).execute();
    }

    public static void removeRecord(String serialNo) {
        delete(TableMusicCollection.class, TableMusicCollection_Table.serialNo.is(serialNo));
    }
}
