package cn.calnovo.karaoke.box.mvp.singer;

import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.model.net.SingerDetailBean;
import cn.calnovo.karaoke.box.mvp.BasePresenter;

import com.zhouyou.http.cache.model.CacheResult;
import com.zhouyou.http.exception.ApiException;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Loads the singers of one singer category page by page ({ns}/{type}?id=, with keyword and order).
 * A refresh starts a new list; later pages are appended by the view.
 */
public class SingerDetailPresenter<V extends SingerDetailView> extends BasePresenter<V> {
    private SingerDetailBean singerDetail;
    private int loadedCount;

    public SingerDetailPresenter() {
        super(new CompositeDisposable());
    }

    public void loadSingers(boolean refresh, String keyword, String ns, String type, String id, String order, int page, int size) {
        if (!isViewAttached()) return;
        if (refresh) {
            // A new category or keyword drops the pending request of the previous one.
            getDisposables().clear();
            singerDetail = null;
            loadedCount = 0;
        }
        getView().onRequestPrepared(refresh);
        getDisposables().add(BoxApi.getInstance().getSingerDetail(ns, type, id, order, page, size, keyword,
                new ErrorReportingCallBack<CacheResult<SingerDetailBean>>() {
                    @Override
                    public void onSuccess(CacheResult<SingerDetailBean> response) {
                        if (!isViewAttached()) return;
                        if (response == null || response.data == null || response.data.getResult() == null) {
                            onError(ApiException.handleException(new NullPointerException("data is empty")));
                            return;
                        }
                        singerDetail = response.data;
                        loadedCount += singerDetail.getResult().size();
                        getView().onCountLoaded(singerDetail.getResult().size(), loadedCount);
                        getView().showSingers(singerDetail.getResult());
                        getView().onRequestSuccess();
                    }

                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        if (!isViewAttached()) return;
                        getView().onRequestFailed(e.getCode(), e.getMessage());
                    }
                }));
    }

    /** The last page received, or null before the first one (and after a refresh). */
    public SingerDetailBean getSingerDetail() {
        return singerDetail;
    }
}
