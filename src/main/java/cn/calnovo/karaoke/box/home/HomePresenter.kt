/*
 * Drives the home screen: it fetches the frame that picks a background and the list of tab pages,
 * loads each tab page through an in-memory cache, and fetches favorite music and singer lists.
 * Page loads keep two maps, one marking requests in flight by id and one caching pages. Each page
 * request passes the cv stored in AppSettings for that id, which is replaced after a good response
 * and removed after an empty or failed one. The favorite loads hand the caller an empty bean on
 * error instead of a failure.
 */
package cn.calnovo.karaoke.box.home

import cn.calnovo.karaoke.box.api.BoxApi
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack
import cn.calnovo.karaoke.box.base.AppSettings
import cn.calnovo.karaoke.box.model.net.EpgFrame
import cn.calnovo.karaoke.box.model.net.SingerDetailBean
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean
import cn.calnovo.karaoke.box.utils.MusicOperationUtils
import cn.calnovo.karaoke.box.utils.UserInfoManager
import com.calnovo.epg.model.EpgPage
import com.zhouyou.http.cache.model.CacheResult
import com.zhouyou.http.exception.ApiException
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.Random

class HomePresenter(homeView: EpgCallback) {
    private var requestDisposable: Disposable? = null
    private var view = homeView

    // 按 screenId 缓存已加载的页面
    private val pageCache = HashMap<String, EpgPage>()

    // 记录正在请求中的页面，避免重复请求
    private val loadingFlags = HashMap<String, Boolean>()


    fun getView(): EpgCallback {
        return view
    }

    fun loadEpgFrame() {
        // Any frame request still pending is disposed first, so only the latest call reaches the
        // view.
        requestDisposable?.dispose()
        requestDisposable = BoxApi.getInstance().getEpgFrame(object : ErrorReportingCallBack<CacheResult<EpgFrame>>() {
            override fun onSuccess(listCacheResult: CacheResult<EpgFrame>) {
                view.onPagesLoaded()
                var tabNavs: List<EpgPage>? = null

                val bgImgGroup = listCacheResult.data.bgImgGroup
                val bgColorGroup = listCacheResult.data.bgColorGroup


                // Images win over colors: a random entry is taken from bgImgGroup when it has any,
                // e.g. a size of 3 gives index 0, 1 or 2; colors are used only otherwise.
                if (bgImgGroup != null && bgImgGroup.size > 0) {
                    view.onBackgroundChanged(bgImgGroup[Random().nextInt(bgImgGroup.size)], null)
                } else if (bgColorGroup != null && bgColorGroup.size > 0) {
                    view.onBackgroundChanged(null, bgColorGroup[Random().nextInt(bgColorGroup.size)])
                }

                // The seed from assets fills tabs, the server tabNavs.
                tabNavs = listCacheResult.data.tabNavs ?: listCacheResult.data.tabs
                if (tabNavs != null) {
                    view.onEpgPagesLoaded(tabNavs)
                }

            }

            override fun onError(e: ApiException) {
                super.onError(e)
                // A 407 code still goes through the base error handling but does not tell the view
                // the load failed.
                if (e.code != 407) {
                    view.onPagesLoadFailed()
                }
            }
        })
    }

    fun loadPage(id: String, isRefresh: Boolean) {
        // A second call for the same id while a request is in flight returns without doing
        // anything; every exit path below resets the flag.
        if (loadingFlags[id] == true) {
            return
        }
        loadingFlags[id] = true

        val localPage = pageCache[id]

        // A cached page is shown without a request unless isRefresh asks for a fresh one.
        if (localPage != null && !isRefresh) {
            loadingFlags[id] = false
            view.onPageUpdated(localPage)
        } else {
            BoxApi.getInstance().getTabEpg(id, AppSettings.getInstance().loadEpgCache(id), object :
                ErrorReportingCallBack<CacheResult<EpgPage>>() {
                override fun onSuccess(result: CacheResult<EpgPage>?) {
                    loadingFlags[id] = false
                    val epgPage = result?.data
                    if (epgPage != null && epgPage.screenId != null) {
                        view.onPageUpdated(epgPage!!)
                        // Stored under screenId, while lookups use the id passed to loadPage, so a
                        // later cache hit needs the two to match.
                        pageCache[epgPage.screenId] = epgPage
                        AppSettings.getInstance().saveEpgCache(id, epgPage.cv)
                    } else {
                        // A response without a page or screenId drops the cv stored for this id.
                        AppSettings.getInstance().removeEpgCache(id)
                    }
                }

                override fun onError(e: ApiException) {
                    super.onError(e)
                    loadingFlags[id] = false
                    e.printStackTrace()
                    view.onMessage(id)
                    AppSettings.getInstance().removeEpgCache(id)
                }
            })
        }
    }

    fun loadMusicList(onSuccess: (MusicListInfoBean) -> Unit) {
        BoxApi.getInstance()
            .getFavoriteMusic(UserInfoManager.getInstance().getUser().uuid, 1, 3)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .flatMap(MusicListMapper(onSuccess))
            .subscribe(NoOpConsumer, ErrorConsumer(onSuccess))
    }

    fun loadSingerDetail(onSuccess: (SingerDetailBean?) -> Unit) {
        BoxApi.getInstance().getFavoriteSingers(
            UserInfoManager.getInstance().getUser().uuid,
            1,
            3,
            SingerDetailCallback(onSuccess)
        )
    }

    private class MusicListMapper(private val onSuccess: (MusicListInfoBean) -> Unit) : Function<MusicListInfoBean, ObservableSource<out MusicListInfoBean>> {
        override fun apply(result: MusicListInfoBean): ObservableSource<MusicListInfoBean> {
            result.result?.let {
                MusicOperationUtils.updateDownloadState(it)
            }
            onSuccess(result)
            return Observable.just(result)
        }
    }

    private object NoOpConsumer: Consumer<MusicListInfoBean> {
        override fun accept(bean: MusicListInfoBean) {}
    }

    private class ErrorConsumer(private val onSuccess: (MusicListInfoBean) -> Unit) : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            onSuccess(MusicListInfoBean())
        }
    }

    class SingerDetailCallback(private val onSuccess: (SingerDetailBean?) -> Unit): ErrorReportingCallBack<CacheResult<SingerDetailBean>>() {
        /**
         * The caller may get null here when the response has no data, but gets an empty
         * SingerDetailBean on error.
         */
        override fun onSuccess(result: CacheResult<SingerDetailBean>?) {
            val singerDetail = result?.data
            onSuccess.invoke(singerDetail)
        }

        override fun onError(e: ApiException?) {
            onSuccess.invoke(SingerDetailBean())
        }
    }
}
