package cn.calnovo.karaoke.box.mvp.musiclist;

import com.alibaba.fastjson.JSON;
import com.zhouyou.http.exception.ApiException;
import com.zhouyou.http.subsciber.BaseSubscriber;

import java.util.ArrayList;
import java.util.List;

import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.model.net.KaraokeData;
import cn.calnovo.karaoke.box.model.net.OttPicBean;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.mvp.BasePresenter;
import cn.calnovo.karaoke.box.utils.MusicOperationUtils;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads one page of a song list ({ns}/{type}?id=, optionally filtered by groupType) or of the
 * user's favourite songs, and hands it to the view. getMusicListInfo is the last page received,
 * which the screens read for lastPage before asking for the next one.
 */
public class MusicListPresenter<V extends MusicListView> extends BasePresenter<V> {
    private MusicListInfoBean musicListInfo;

    public MusicListPresenter() {
        super(new CompositeDisposable());
    }

    public MusicListInfoBean getMusicListInfo() {
        return musicListInfo;
    }

    public void loadMusicList(boolean refresh, String ns, String type, String id, int page, int pageSize) {
        loadMusicList(refresh, ns, type, null, id, page, pageSize);
    }

    /**
     * The answer is the raw envelope: its data holds both the page of songs and the list's
     * pictures (background, favorited ...), so it is read twice.
     */
    public void loadMusicList(boolean refresh, String ns, String type, String groupType, String id, int page, int pageSize) {
        if (!isViewAttached()) return;
        getView().onRequestPrepared(refresh);
        Observable<PageResult> request = BoxApi.getInstance().getMusicListRaw(ns, type, groupType, id, page, pageSize)
                .map(text -> {
                    KaraokeData envelope = JSON.parseObject(text, KaraokeData.class);
                    if (envelope == null || envelope.getStatus() != 1) {
                        throw new ApiException(new Throwable(envelope == null ? "empty answer" : envelope.getMsg()),
                                envelope == null ? ApiException.PARSE_ERROR : envelope.getStatus());
                    }
                    MusicListInfoBean info = JSON.parseObject(envelope.getData(), MusicListInfoBean.class);
                    return new PageResult(info, JSON.parseObject(envelope.getData(), OttPicBean.class));
                });
        subscribe(request, refresh);
    }

    public void loadStarMusics(boolean refresh, String userUuid, int page, int pageSize) {
        if (!isViewAttached()) return;
        getView().onRequestPrepared(refresh);
        subscribe(BoxApi.getInstance().getFavoriteMusic(userUuid, page, pageSize).map(info -> new PageResult(info, null)), refresh);
    }

    private void subscribe(Observable<PageResult> request, boolean refresh) {
        // A refresh replaces any page still loading, so a late answer cannot append to the new list.
        if (refresh) {
            getDisposables().clear();
        }
        getDisposables().add(request
                .observeOn(Schedulers.io())
                .map(result -> {
                    // The "local" tag of each row needs the download state of the songs.
                    if (result.info != null && result.info.getResult() != null) {
                        MusicOperationUtils.updateDownloadState(result.info.getResult());
                    }
                    return result;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new BaseSubscriber<PageResult>() {
                    @Override
                    public void onNext(PageResult result) {
                        if (!isViewAttached()) return;
                        if (result.info == null) {
                            onError(ApiException.handleException(new NullPointerException("data is empty")));
                            return;
                        }
                        musicListInfo = result.info;
                        if (refresh && result.pic != null) {
                            getView().onPicInfo(result.pic);
                        }
                        getView().onCountChanged(result.info.getTotalCount());
                        List<MusicListInfoBean.MusicInfo> songs = result.info.getResult();
                        getView().onDataLoaded(songs != null ? songs : new ArrayList<>());
                        getView().onRequestSuccess();
                    }

                    @Override
                    public void onError(ApiException e) {
                        if (isViewAttached()) {
                            getView().onRequestFailed(e.getCode(), e.getMessage());
                        }
                    }
                }));
    }

    private static class PageResult {
        final MusicListInfoBean info;
        final OttPicBean pic;

        PageResult(MusicListInfoBean info, OttPicBean pic) {
            this.info = info;
            this.pic = pic;
        }
    }
}
