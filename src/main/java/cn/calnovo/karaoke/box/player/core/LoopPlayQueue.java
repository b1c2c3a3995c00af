/*
 * Singleton queue filled by merging stored play-list rows with a random playbill fetched through
 * BoxApi. loadPlayList runs both sources on io threads, stores remote entries not yet saved, and
 * replaces both playList and loopList with the merged result. next treats RECYCLE as ORDER, so
 * played entries are consumed, and a reload starts when one entry or none is left. For non-VIP
 * users, next counts full passes through the loaded list and, after two passes, posts
 * EventLooPlay(1) and returns null.
 */
package cn.calnovo.karaoke.box.player.core;

import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import cn.calnovo.karaoke.box.model.event.EventLooPlay;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean.MusicInfo;
import cn.calnovo.karaoke.box.player.advise.PlayDispatcherType;
import cn.calnovo.karaoke.box.player.advise.PlayModel;
import cn.calnovo.karaoke.box.player.advise.PlayTrack;
import cn.calnovo.karaoke.box.storage.CollectionCache;
import cn.calnovo.karaoke.box.utils.EventPoster;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LoopPlayQueue extends BasePlayQueue {

    private static volatile LoopPlayQueue instance;
    /**
     * Full passes through the loaded list by a non-VIP user; at 2, next stops playing.
     */
    public int loopCount = 0;
    /**
     * Size of the last loaded list, the length of one pass.
     */
    private int loadedCount = 0;
    /**
     * Calls to next since the last completed pass.
     */
    private int playedCount = 0;


    private int maxPlayCount = 11;

    private int maxRetry = 5;
    private int maxCacheBytes = 30 * 1024 * 1024;
    private int pageSize = 1;

    private Disposable refreshDisposable;
    private Disposable loadDisposable;
    /**
     * Copy of the last successfully merged list, kept apart from playList, which next consumes.
     */
    private List<MusicInfo> loopList = new CopyOnWriteArrayList<>();

    private LoopPlayQueue() {
        super(PlayDispatcherType.LOOP, PlayModel.ORDER, PlayTrack.ORIGINAL);
    }

    private void disposeSubscriptions() {
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        if (refreshDisposable != null && !refreshDisposable.isDisposed()) {
            refreshDisposable.dispose();
        }
    }

    public static LoopPlayQueue getInstance() {
        // Double-checked locking; the volatile field makes the new instance visible to other
        // threads.
        if (instance == null) {
            synchronized (LoopPlayQueue.class) {
                if (instance == null) {
                    instance = new LoopPlayQueue();
                }
            }
        }
        return instance;
    }

    private void loadPlayList() {
        // zip waits for both the database query and the network call; an error from either skips
        // onNext and goes to onError.
        loadDisposable = Observable.zip(
                Observable.create(new ObservableOnSubscribe<List<MusicInfo>>() {
                    @Override
                    public void subscribe(ObservableEmitter<List<MusicInfo>> emitter) throws Exception {
                        emitter.onNext(CollectionCache.playListMusicQuery().queryList());
                        emitter.onComplete();
                    }
                }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()), // 取出所有的查询点播的数据
                BoxApi.getInstance().getRandomPlaybill().subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()), // 网络获取随机的点播数据
                new BiFunction<List<MusicInfo>, MusicListInfoBean, List<MusicInfo>>() {
                    @Override
                    public List<MusicInfo> apply(List<MusicInfo> musicInfos, MusicListInfoBean response) throws Exception {

                        List<MusicInfo> remoteList = null;
                        // Remote entries are appended after the stored ones, so stored entries
                        // play first.
                        if (response != null && response.getResult() != null && response.getResult().size() > 0) {
                            remoteList = response.getResult();
                            // 网络数据追加到列表，并写入尚未存在的条目
                            musicInfos.addAll(remoteList);
                            for (MusicInfo info : remoteList) {

                                boolean isRepeat;

                                // The repeat flag is rewritten for each remote entry and the last
                                // value stays. It is true only when exactly one entry came back
                                // and either nothing is current or it is the current song; with
                                // remote [A] and current A, ORDER keeps replaying A.
                                if (getCurrentMusicInfo() == null) {
                                    isRepeat = remoteList.size() == 1;
                                } else {
                                    isRepeat = remoteList.size() == 1 && info.serialNoEquals(getCurrentMusicInfo().getSerialNo());
                                }

                                setRepeat(isRepeat);

                                // Only remote entries not yet stored are inserted.
                                if (!info.exists()) {
                                    info.insert();
                                }
                            }
                        }
                        return musicInfos;

                    }
                }
        ).subscribeWith(new io.reactivex.observers.DisposableObserver<List<MusicInfo>>() {
            @Override
            public void onNext(List<MusicInfo> musicInfos) {
                // clear does not post; the update goes out in onComplete, after the list is
                // refilled.
                clear();
                playList.addAll(musicInfos);

                if (loopList != null) {
                    loopList.clear();
                    loopList.addAll(musicInfos);
                }
                // Resets the pass length; playedCount is left as it is.
                loadedCount = musicInfos.size();
            }

            @Override
            public void onComplete() {
                postPlayListUpdate();
            }

            @Override
            public void onError(Throwable e) {
                // Falls back to a local cached query only when nothing is loaded, so a failed
                // refresh keeps the remaining entries.
                if (playList.isEmpty()) {
                    List<MusicInfo> musicInfos = CollectionCache.queryMusicList("", 6, 1);
                    if (!musicInfos.isEmpty()) {
                        playList.addAll(musicInfos);
                        loadedCount = musicInfos.size();
                    }
                }
                postPlayListUpdate();
            }

        });
    }

    /**
     * 获取当前随机的点播列表
     */
    public List<MusicInfo> getLoopList() {
        return loopList;
    }

    public void checkRefresh() {
        com.orhanobut.logger.Logger.e("triggerRefresh%s", "触发检查");
        // Reloads once one entry or none remains.
        if (getPlayList() == null || getPlayList().size() <= 1) {
            com.orhanobut.logger.Logger.e("triggerRefresh%s", "triggerRefresh----------------------");
            onPlayListChanged();
        }

    }

    @Override
    public MusicInfo next(PlayModel model) {

        // Non-VIP users are stopped before the queue changes at all.
        if(!UserInfoManager.getInstance().isVip()) {
            if (loopCount >= 2) {
                EventPoster.postEvent(new EventLooPlay(1));
                return null;
            }
        }
        // RECYCLE becomes ORDER, so a played entry is removed rather than recycled.
        if (model == PlayModel.RECYCLE) {
            model = PlayModel.ORDER;
        }
        MusicInfo info = super.next(model);
        checkRefresh();
        // With loadedCount 3, the third call sets loopCount to 1 and playedCount to 0, the sixth
        // sets loopCount to 2, and the seventh returns null. For VIP users playedCount keeps
        // growing and loopCount stays the same.
        if (++playedCount >= loadedCount) {
            if (!UserInfoManager.getInstance().isVip()) {
                ++loopCount;
                playedCount = 0;
            }
        }
        return info;
    }

    @Override
    public void reset() {

        super.reset();
        // Stops pending loads so a late result cannot refill the list after the reset.
        disposeSubscriptions();
    }

    @Override
    public void onPlayListChanged() {
        super.onPlayListChanged();
        // Disposes the previous load first so its result cannot overwrite the newer one.
        disposeSubscriptions();
        loadPlayList();
    }

    @Override
    public void resetDefaults() {
        super.resetDefaults();
        setPlayModel(PlayModel.ORDER);
        // Keeps the track currently selected in PlayerManager instead of the ORIGINAL default.
        PlayTrack track = PlayerManager.getInstance().getCurrentTrack();
        if (track != null) {
            setPlayTrack(track);
        }
    }


}
