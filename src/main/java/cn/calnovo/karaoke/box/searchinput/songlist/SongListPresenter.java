/*
 * Requests one page of the user's song lists through BoxApi and passes it to the attached
 * SongListView. It keeps the last page's data and a running count of the lists received. Page 1
 * resets the count and later pages add to it, so the count is only right when pages are requested
 * in order after page 1.
 */
package cn.calnovo.karaoke.box.searchinput.songlist;

import com.zhouyou.http.exception.ApiException;
import com.zhouyou.http.subsciber.BaseSubscriber;

import java.util.ArrayList;
import java.util.List;

import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.model.net.SongListBean;
import cn.calnovo.karaoke.box.mvp.BasePresenter;
import io.reactivex.disposables.CompositeDisposable;

/**
 * Loads the user's collected song lists page by page. getSongListDate is the last page
 * received, whose lastPage ends the paging.
 */
public class SongListPresenter<V extends SongListView> extends BasePresenter<V> {
    private SongListBean.SongListDate songListDate;
    private int loadedCount;

    public SongListPresenter() {
        super(new CompositeDisposable());
    }

    public SongListBean.SongListDate getSongListDate() {
        return songListDate;
    }

    public void loadSongLists(int page, int pageSize) {
        if (!isViewAttached()) return;
        // The flag is true only for the first page.
        getView().onRequestPrepared(page == 1);
        getDisposables().add(BoxApi.getInstance().getSongList(page, pageSize)
                .subscribeWith(new BaseSubscriber<SongListBean>() {
                    @Override
                    public void onNext(SongListBean bean) {
                        // The view may have detached while the request was in flight.
                        if (!isViewAttached()) return;
                        // A missing body, a status other than 1, or missing data each counts as a
                        // failure. A missing body reports NULL_DATA with no message; the other
                        // cases report the server's status and msg.
                        if (bean == null || bean.status != 1 || bean.data == null) {
                            getView().onRequestFailed(bean == null ? ApiException.NULL_DATA : bean.status, bean == null ? null : bean.msg);
                            return;
                        }
                        songListDate = bean.data;
                        List<SongListBean.SongListResult> result = bean.data.result != null ? bean.data.result : new ArrayList<>();
                        // Example: page 1 with 20 lists gives 20, then page 2 with 7 lists gives
                        // 27. A new page 1 starts again from zero, so a reload does not add to the
                        // old total.
                        loadedCount = (page == 1 ? 0 : loadedCount) + result.size();
                        getView().onCountChanged(page, loadedCount);
                        getView().onSongListsLoaded(result);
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
}
