/*
 * Singleton queue backed by the stored play-list table. onPlayListChanged runs an asynchronous
 * DBFlow query; onListQueryResult replaces the in-memory list with its rows, restores program-set
 * data and posts an update. onPlayListAdd appends an entry in memory, saves its row on an io
 * thread and reloads after a successful save. onSerialNoPlayed moves played entries to the top in
 * storage and then reloads. Pending writes sit in a CompositeDisposable, which reset clears
 * together with the running query.
 */
package cn.calnovo.karaoke.box.player.core;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.calnovo.karaoke.box.downloader.MusicDownloadManager;
import cn.calnovo.karaoke.box.model.dao.TablePlayList;
import cn.calnovo.karaoke.box.model.dao.TablePlayList_Table;
import cn.calnovo.karaoke.box.model.response.MusicInfo_Table;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean.MusicInfo;
import cn.calnovo.karaoke.box.observer.ActionObserver;
import cn.calnovo.karaoke.box.player.advise.PlayDispatcherType;
import cn.calnovo.karaoke.box.player.advise.PlayModel;
import cn.calnovo.karaoke.box.player.advise.PlayTrack;
import cn.calnovo.karaoke.box.storage.CollectionCache;
import cn.calnovo.karaoke.box.utils.AmbienceManager;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.queriable.AsyncQuery;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NormalPlayQueue extends BasePlayQueue implements QueryTransaction.QueryResultListCallback<MusicInfo> {

    private static volatile NormalPlayQueue instance;

    private CompositeDisposable disposables = new CompositeDisposable();
    private AsyncQuery query;

    private NormalPlayQueue() {
        super(PlayDispatcherType.NORMAL, PlayModel.ORDER, PlayTrack.ORIGINAL);
    }

    /**
     * 恢复点播集信息
     *
     * <p>
     * 如果列表中的条目在点播表中有记录，则使用点播记录里的点播集id与点播集名称覆盖
     * </p>
     */
    private void restoreProgramSets(List<MusicInfo> musicInfos) {
        if (musicInfos == null || musicInfos.isEmpty()) {
            return;
        }

        // Collects serial numbers so that a single IN query fetches every matching row.
        List<String> serialNoList = new ArrayList<>();
        for (MusicInfo info : musicInfos) {
            if (info != null && !TextUtils.isEmpty(info.getSerialNo())) {
                serialNoList.add(info.getSerialNo());
            }
        }
        if (serialNoList.isEmpty()) {
            return;
        }

        List<TablePlayList> playLists = SQLite.select().from(TablePlayList.class).where(TablePlayList_Table.serialNo.in(serialNoList)).queryList();
        if (playLists == null || playLists.isEmpty()) {
            return;
        }

        // Keyed by serial number; with duplicate rows, the last one read wins.
        Map<String, TablePlayList> playListMap = new HashMap<>();
        for (TablePlayList list : playLists) {
            if (list != null) {
                playListMap.put(list.serialNo, list);
            }
        }

        // Entries without a stored row keep their own program-set id and name.
        for (MusicInfo info : musicInfos) {
            if (info == null) {
                continue;
            }
            TablePlayList list = playListMap.get(info.getSerialNo());
            if (list != null) {
                info.setProgramSetID(list.programSetID);
                info.setProgramSetName(list.programSetName);
            }
        }
    }


    private void cancelQuery() {
        if (query != null) {
            query.cancel();
        }
    }

    public static NormalPlayQueue getInstance() {
        if (instance == null) {
            synchronized (NormalPlayQueue.class) {
                if (instance == null) {
                    instance = new NormalPlayQueue();
                }
            }
        }
        return instance;
    }

    private void loadFromDb() {
        // Only the latest query may deliver, so an older result cannot replace a newer one.
        cancelQuery();
        query = CollectionCache.queryPlayList(this);
        query.execute();
    }

    @Override
    public void reset() {
        super.reset();
        cancelQuery();
        disposables.clear();
    }

    @Override
    public void onPlayListAdd(TablePlayList playList) {
        super.onPlayListAdd(playList);
        if (playList == null) {
            return;
        }
        // Stamps the add time and sets topTime to the epoch before the row is saved.
        playList.addTime();
        playList.topTime = new Date(0);
        if (playList.musicInfo != null) {
            // Added in memory at once, so the entry is visible before the save finishes.
            getPlayList().add(playList.musicInfo);
        }
        // Saves on an io thread; a reload follows only when save reports true, and after a failed
        // save the in-memory entry stays until the next reload.
        Disposable disposable = Observable.fromCallable(() -> playList.save())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribeWith(new ActionObserver<Boolean>() {

                    private boolean success;

                    @Override
                    public void finish() {
                        super.finish();
                        // Each observer removes itself from the composite when done, so the
                        // composite holds only pending work.
                        disposables.delete(this);
                        if (success) {
                            onPlayListChanged();
                        }
                    }

                    @Override
                    public void onNext(Boolean success) {
                        this.success = Boolean.TRUE.equals(success);
                    }
                });
        disposables.add(disposable);
    }

    @Override
    public void onListQueryResult(QueryTransaction transaction, @NonNull List<MusicInfo> tResult) {
        // Queues every stored entry for download only when loading into an empty list; later
        // reloads do not queue them again.
        if (playList == null || (playList.isEmpty() && tResult != null)) {
            MusicDownloadManager.getInstance().enqueueAll(tResult);
        }

        restoreProgramSets(tResult);

        // Replaces the list in one step, then tells listeners.
        clear();
        playList.addAll(tResult);

        postPlayListUpdate();

        AmbienceManager.resumeIfPaused();
    }


    @Override
    public void onPlayListChanged() {
        super.onPlayListChanged();
        // 查询数据
        loadFromDb();
    }

    @Override
    public void resetDefaults() {
        super.resetDefaults();
        setPlayModel(PlayModel.ORDER);
        PlayTrack track = PlayerManager.getInstance().getCurrentTrack();
        if (track != null) {
            setPlayTrack(track);
        }
    }

    @Override
    public void onInfoInserted(MusicInfo info) {
        super.onInfoInserted(info);
        if (info != null) {
            // 取消之前的查询
            cancelQuery();
            // Cancels the running query first, so an earlier result cannot replace the list and
            // drop the entry inserted at the head.
            getPlayList().add(0, info);
        }
    }

    @Override
    public void onSerialNoPlayed(String serialNo) {
        super.onSerialNoPlayed(serialNo);
        // Nothing to do when the list is empty or the serial number is already first.
        if (playList == null || playList.size() == 0 || playList.get(0).serialNoEquals(serialNo)) {
            return;
        }
        List<String> serialNoList = new ArrayList<>();
        serialNoList.add(serialNo);
        // In NORMAL dispatch the current song is put on top after it, so it stays first.
        if (PlayerManager.getInstance().getDispatcherType()==PlayDispatcherType.NORMAL&&getCurrentMusicInfo()!=null) {
            serialNoList.add(getCurrentMusicInfo().getSerialNo());
        }


        // Emits the serial numbers in order on an io thread, so the played one is put on top
        // before the current one.
        Disposable disposable = Observable.fromIterable(serialNoList)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribeWith(new ActionObserver<String>() {

                    @Override
                    public void finish() {
                        super.finish();
                        disposables.delete(this);
                        // Reloads once, after every serial number has been handled.
                        onPlayListChanged();
                    }

                    @Override
                    public void onNext(String s) {
                        MusicInfo playingInfo = PlayerManager.getInstance().getCurrentMusicInfo();
                        // Except for the song now playing, a stored download state of -1 is set
                        // back to 0 before the row is put on top.
                        if (playingInfo == null || !playingInfo.serialNoEquals(s)) {
                            MusicInfo info = (MusicInfo) CollectionCache.selectMusicInfo().where(MusicInfo_Table.serial_no.is(s)).querySingle();
                            // Only a stored row still in state -1 is changed, and only for a song
                            // other than the one now playing.
                            if (info != null && info.mDownState == -1) {
                                info.mDownState = 0x0;
                                /** 更新数据表 **/
                                info.update();
                            }
                        }
                        // Puts the serial number first in the stored play list.
                        CollectionCache.topBySerialNo(s);
                    }
                });
        disposables.add(disposable);
    }
}
