/*
 * Fetches singer categories through BoxApi and hands a SingerCategoryView the full result. Each
 * load cancels the previous request through the shared CompositeDisposable. Every successful
 * response replaces the held list rather than appending, so the view always gets only the latest
 * result. Missing data is routed to onError, and every error reaches the view while it is
 * attached, with no cache tracking as in the menu presenter.
 */
package cn.calnovo.karaoke.box.category;

import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.model.net.SingerCategoryBean;
import cn.calnovo.karaoke.box.mvp.BasePresenter;

import com.zhouyou.http.cache.model.CacheResult;
import com.zhouyou.http.exception.ApiException;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

public class SingerCategoryPresenter_Impl<V extends SingerCategoryView> extends BasePresenter<V> implements SingerCategoryPresenter<V> {
    private List<SingerCategoryBean.SingerCategoryData> singerCategories = new ArrayList<>();

    public SingerCategoryPresenter_Impl() {
        super(new CompositeDisposable());
    }

    @Override
    public void loadSingerCategories(boolean refresh, String cateId, String key, String keyword) {
        if (refresh) {
            singerCategories.clear();
        }
        if (!isViewAttached()) return;
        getView().onRequestPrepared(refresh);
        // Cancels any earlier request so a slower old response cannot overwrite the newer list.
        getDisposables().clear();
        getDisposables().add(BoxApi.getInstance()
                .getSingerCategory(cateId, key, keyword, new ErrorReportingCallBack<CacheResult<SingerCategoryBean>>() {
                    @Override
                    public void onSuccess(CacheResult<SingerCategoryBean> response) {
                        if (!isViewAttached()) return;

                        if (response.data != null && response.data.getResult() != null) {
                            // Cleared on every success, so a cached response followed by a network
                            // response shows one complete list, not two concatenated.
                            singerCategories.clear();
                            singerCategories.addAll(response.data.getResult());
                            getView().showSingerCategories(singerCategories);
                            getView().onRequestSuccess();
                        } else onError(ApiException.handleException(new NullPointerException("data is empty")));
                    }

                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        if (!isViewAttached()) return;
                        getView().onRequestFailed(e.getCode(), e.getMessage());
                    }
                }));
    }
}
