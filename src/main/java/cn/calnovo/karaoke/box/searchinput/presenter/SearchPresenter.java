package cn.calnovo.karaoke.box.searchinput.presenter;

import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.SearchType;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.model.net.QrcodeBean;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.mvp.BasePresenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zhouyou.http.exception.ApiException;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Song search (music/search) by typed keyword, optionally within one singer, or by voice keyword,
 * and the recommended bill ({ns}/{type}?id=) shown for an empty keyword. Each page arrives as the
 * server's whole answer {status, msg, data}; data is a MusicListInfoBean whose recommend list holds
 * the top songs offered when nothing is found. preloadPage fetches a page of the current query
 * ahead, and hands it over when the view asks for that page.
 */
public class SearchPresenter<V extends SearchView> extends BasePresenter<V> {

    /** One query: the request for a given page. */
    private interface Query {
        Observable<String> page(int page, int size);
    }

    private Query query;
    private MusicListInfoBean lastResult;
    private final List<MusicListInfoBean.MusicInfo> topSongs = new ArrayList<>();
    private String emptyQrcode;
    private Disposable qrcodeRequest;
    private int preloadedPage;
    private MusicListInfoBean preloaded;

    public SearchPresenter() {
        super(new CompositeDisposable());
    }

    public void search(boolean refresh, SearchType type, String keyword, int page, int size) {
        searchMusics(refresh, type, null, keyword, page, size);
    }

    /** singerId limits the search to one singer's songs (actorNo); null searches all songs. */
    public void searchMusics(boolean refresh, SearchType type, String singerId, String keyword, int page, int size) {
        load(refresh, page, size, (p, s) -> BoxApi.getInstance().searchMusic(p, s, singerId, keyword, null, type));
    }

    public void voiceSearch(boolean refresh, SearchType type, String voiceKeyword, int page, int size) {
        load(refresh, page, size, (p, s) -> BoxApi.getInstance().searchMusic(p, s, null, null, voiceKeyword, type));
    }

    public void loadBillSongs(boolean refresh, String ns, String type, String id, int page, int size) {
        load(refresh, page, size, (p, s) -> BoxApi.getInstance().getMusicListRaw(ns, type, null, id, p, s));
    }

    /**
     * Fetches a page of the current query without showing it; a later request for that page is
     * answered from it. Nothing is fetched past the last page.
     */
    public void preloadPage(int page, int size) {
        final Query current = query;
        if (current == null || lastResult == null || lastResult.isLastPage() || page <= lastResult.getCurrentPage()) {
            return;
        }
        getDisposables().add(current.page(page, size).subscribe(raw -> {
            if (current == query) {
                preloaded = parse(raw);
                preloadedPage = page;
            }
        }, e -> { }));
    }

    private void load(boolean refresh, int page, int size, Query next) {
        if (!isViewAttached()) return;
        if (refresh) {
            // A new query drops the pending requests of the previous one.
            getDisposables().clear();
        }
        if (refresh || query == null) {
            preloaded = null;
        }
        query = next;
        loadQrcode();
        getView().onRequestPrepared(refresh || page == 1);
        if (preloaded != null && preloadedPage == page) {
            MusicListInfoBean bean = preloaded;
            preloaded = null;
            deliver(bean);
            return;
        }
        getDisposables().add(next.page(page, size).subscribe(raw -> {
            if (next == query) {
                deliver(parse(raw));
            }
        }, e -> {
            if (next == query && isViewAttached()) {
                ApiException error = ApiException.handleException(e);
                getView().onRequestFailed(error.getCode(), error.getMessage());
            }
        }));
    }

    private void deliver(MusicListInfoBean bean) {
        if (!isViewAttached()) return;
        lastResult = bean;
        topSongs.clear();
        if (bean.getRecommend() != null) {
            topSongs.addAll(bean.getRecommend());
        }
        List<MusicListInfoBean.MusicInfo> songs = bean.getResult() != null ? bean.getResult() : new ArrayList<>();
        getView().onSongsLoaded(songs);
        getView().onCountChanged(bean.getPageCount(), bean.getTotalCount());
        getView().onRequestSuccess();
    }

    /** The server's answer {status, msg, data}: a status other than 1 is an error. */
    private static MusicListInfoBean parse(String raw) throws ApiException {
        JSONObject body = JSON.parseObject(raw);
        if (body == null) {
            throw new ApiException(new Throwable("empty answer"), ApiException.PARSE_ERROR);
        }
        if (body.getIntValue("status") != 1) {
            throw new ApiException(new Throwable(body.getString("msg")), body.getIntValue("status"));
        }
        MusicListInfoBean bean = body.getObject("data", MusicListInfoBean.class);
        if (bean == null) {
            throw new ApiException(new Throwable("data is empty"), ApiException.NULL_DATA);
        }
        return bean;
    }

    /**
     * The song-ordering QR code offered with an empty result, fetched once; a request cancelled by
     * a new search is sent again with the next one.
     */
    private void loadQrcode() {
        if (emptyQrcode != null || (qrcodeRequest != null && !qrcodeRequest.isDisposed())) return;
        qrcodeRequest = BoxApi.getInstance().getMusicQrcode("choosesong", new ErrorReportingCallBack<QrcodeBean>() {
            @Override
            public void onSuccess(QrcodeBean bean) {
                emptyQrcode = bean != null && bean.musicwxCode != null ? bean.musicwxCode : "";
            }
        });
        getDisposables().add(qrcodeRequest);
    }

    /** Songs offered when a search finds nothing, from the last answer's recommend list. */
    public List<MusicListInfoBean.MusicInfo> getTopSongs() {
        return topSongs;
    }

    public String getEmptyQrcode() {
        return emptyQrcode;
    }

    /** The last page received, or null before the first. */
    public MusicListInfoBean getLastResult() {
        return lastResult;
    }
}
