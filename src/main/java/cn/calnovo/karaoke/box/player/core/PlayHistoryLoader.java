package cn.calnovo.karaoke.box.player.core;

import androidx.annotation.NonNull;

import cn.calnovo.karaoke.box.model.event.EventPlayHistoryUpdate;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean.MusicInfo;
import cn.calnovo.karaoke.box.storage.CollectionCache;
import cn.calnovo.karaoke.box.utils.MusicOperationUtils;

import com.raizlabs.android.dbflow.sql.queriable.AsyncQuery;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

import org.greenrobot.eventbus.EventBus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton that keeps the play history in memory. The constructor starts an asynchronous history
 * query, and reload cancels any running query before starting a new one. Each result replaces the
 * list, refreshes its music data and download state, and then posts EventPlayHistoryUpdate.
 * Readers take the list from getHistory.
 */
public class PlayHistoryLoader implements QueryTransaction.QueryResultListCallback<MusicInfo> {
    private static volatile PlayHistoryLoader instance;

    private PlayHistoryLoader() {
        reload();
    }

    public static PlayHistoryLoader getInstance() {
        if (instance == null) {
            synchronized (PlayHistoryLoader.class) {
                if (instance == null) {
                    instance = new PlayHistoryLoader();
                }
            }
        }
        return instance;
    }


    private void notifyHistoryUpdate() {
        EventBus.getDefault().post(new EventPlayHistoryUpdate());
    }

    /**
     * Copy-on-write, so readers can iterate while a result replaces its contents.
     */
    private List<MusicInfo> history = new CopyOnWriteArrayList<>();
    private AsyncQuery query;

    private void cancelQuery() {
        if (query != null) {
            query.cancel();
        }
    }

    public void cancel() {
        cancelQuery();
    }

    public List<MusicInfo> getHistory() {
        return history;
    }

    /**
     * 数据重新加载
     * <p>
     * 重载历史播放数据
     * </p>
     */
    public synchronized void reload() {
        // Synchronized with onListQueryResult, so starting a query and applying a result never
        // overlap.
        cancelQuery();
        query = CollectionCache.queryPlayHistory(this);
        query.execute();
    }

    @Override
    public synchronized void onListQueryResult(QueryTransaction transaction, @NonNull List<MusicInfo> tResult) {
        // Any exception ends the update quietly with no event posted; the list may then be empty
        // or only partly refreshed.
        try {
            history.clear();
            history.addAll(tResult);
            MusicOperationUtils.refreshMusicList(history);
            MusicOperationUtils.updateDownloadState(history);

            notifyHistoryUpdate();
        } catch (Exception ignored) {
        }
    }


}
