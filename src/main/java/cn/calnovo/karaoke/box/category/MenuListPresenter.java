/*
 * Loads a menu list for a MenuView through BoxApi, by category and keyword or also grouped by a
 * singer category, and pushes the accumulated items to the view. Both load methods share one item
 * list and one CompositeDisposable: each call clears the disposables so only the latest request's
 * callbacks stay live. A first page replaces the list and later pages are appended. A response may
 * come first from cache and then from the network, and once a cached page was shown, a later
 * failure in that request is not reported to the view.
 */
package cn.calnovo.karaoke.box.category;

import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.model.response.MenuBean;
import cn.calnovo.karaoke.box.mvp.BasePresenter;

import com.zhouyou.http.cache.model.CacheResult;
import com.zhouyou.http.exception.ApiException;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

public class MenuListPresenter<V extends MenuView> extends BasePresenter<V> implements MenuPresenter<V> {
    /**
     * The same list instance is passed to showMenu on every success, so the view sees the items of
     * all pages loaded since the last clear.
     */
    private List<MenuBean.MenuItemBean> menuItems = new ArrayList<>();

    public MenuListPresenter() {
        super(new CompositeDisposable());
    }

    @Override
    public void loadMenu(boolean refresh, String cateId, String key, String keyword) {
        if (refresh) {
            menuItems.clear();
        }
        if (!isViewAttached()) return;
        getView().onRequestPrepared(refresh);
        // Disposing the previous request here stops its callbacks from appending stale pages to
        // menuItems after a new load starts.
        getDisposables().clear();
        getDisposables().add(BoxApi.getInstance()
                .getMenu(cateId, key, keyword, new ErrorReportingCallBack<CacheResult<MenuBean>>() {
                    // Per-request flag, set once a cached response reached the view, so a
                    // following network error leaves that content on screen instead of calling
                    // onRequestFailed.
                    boolean cacheShown = false;

                    @Override
                    public void onSuccess(CacheResult<MenuBean> response) {
                        if (!isViewAttached()) return;
                        if (response.data != null && response.data.getResult() != null) {
                            if (response.isFromCache) cacheShown = true;
                            // A first page replaces earlier items and any other page is appended:
                            // a first page of 20 items and then a second page of 20 leave 40
                            // items.
                            if (response.data.isFirstPage()) menuItems.clear();
                            menuItems.addAll(response.data.getResult());
                            getView().showMenu(menuItems);
                            getView().onRequestSuccess();
                        } else onError(ApiException.handleException(new NullPointerException("data is empty")));
                    }

                    @Override
                    public void onError(ApiException e) {
                        // The base callback's onError runs first, also for the empty-data case
                        // routed here from onSuccess.
                        super.onError(e);
                        if (!isViewAttached()) return;
                        if (!cacheShown) getView().onRequestFailed(e.getCode(), e.getMessage());
                    }
                }));
    }

    /**
     * Same flow as loadMenu, but fetches through getGroupedMenu with the extra singerCateId
     * filter; both methods write into the same menuItems list.
     */
    public void loadMenuFiltered(boolean refresh, String cateId, String key, String keyword, String singerCateId) {
        if (refresh) {
            menuItems.clear();
        }
        if (!isViewAttached()) return;
        getView().onRequestPrepared(refresh);
        getDisposables().clear();
        getDisposables().add(BoxApi.getInstance()
                .getGroupedMenu(cateId, key, keyword, singerCateId, new ErrorReportingCallBack<CacheResult<MenuBean>>() {
                    boolean cacheShown = false;

                    @Override
                    public void onSuccess(CacheResult<MenuBean> response) {
                        if (!isViewAttached()) return;
                        if (response.data != null && response.data.getResult() != null) {
                            if (response.isFromCache) cacheShown = true;
                            if (response.data.isFirstPage()) menuItems.clear();
                            menuItems.addAll(response.data.getResult());
                            getView().showMenu(menuItems);
                            getView().onRequestSuccess();
                        } else onError(ApiException.handleException(new NullPointerException("data is empty")));
                    }

                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        if (!isViewAttached()) return;
                        if (!cacheShown) getView().onRequestFailed(e.getCode(), e.getMessage());
                    }
                }));
    }
}
