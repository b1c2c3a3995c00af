/*
 * Loads music category menus and category items from BoxApi into two lists held by the presenter,
 * which callers read back through the getters. Each load can empty its list first and requires an
 * attached view. It then cancels pending requests and appends results on success, and it reports
 * empty data through the same error path as a failed request. Both loads share the base class's
 * disposables, so starting one cancels a request still pending from the other.
 */
package cn.calnovo.karaoke.box.category

import cn.calnovo.karaoke.box.api.BoxApi
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack
import cn.calnovo.karaoke.box.model.net.MusicCategoryBean
import cn.calnovo.karaoke.box.model.net.MusicCategoryItemBean
import cn.calnovo.karaoke.box.mvp.BasePresenter2
import cn.calnovo.karaoke.box.mvp.LoadingView
import com.zhouyou.http.cache.model.CacheResult
import com.zhouyou.http.exception.ApiException

class MusicCategoryPresenter<V: LoadingView>: BasePresenter2<V>() {

    private val categoryMenus = mutableListOf<MusicCategoryBean.MusicCategoryMenu>()
    private val items = mutableListOf<MusicCategoryItemBean.ResultDTO>()

    /**
     * Returns the live list, not a copy, so callers see results appended by later loads.
     */
    fun getItems(): MutableList<MusicCategoryItemBean.ResultDTO> {
        return items
    }

    fun getCategoryMenus(): MutableList<MusicCategoryBean.MusicCategoryMenu> {
        return categoryMenus
    }

    fun loadCategoryItems(refresh: Boolean, ns: String, type: String, id: String){
        // With refresh false, results append to what the list already holds; the list is emptied
        // before the attach check, so it resets even when no request follows.
        if (refresh){
            items.clear()
        }
        if(!isViewAttached()){
            return
        }

        // 取消上一次尚未完成的请求
        getDisposables().clear()

        try {
            // Wrapped so that an exception thrown by the view does not stop the request below from
            // being sent.
            getView()?.setVisible(refresh)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val disposable = BoxApi.getInstance().getMusicCategoryItem(
            ns, type, id,
            object : ErrorReportingCallBack<CacheResult<MusicCategoryItemBean>>() {
                override fun onSuccess(result: CacheResult<MusicCategoryItemBean>?) {
                    if (result?.data != null && result.data.result != null) {
                        // Null entries are dropped before appending; the menu load below adds its
                        // list as it comes.
                        items.addAll(result.data.result.filterNotNull())
                        getView()?.hideLoading()
                    } else {
                        // Absent data or result is turned into an ApiException and sent through
                        // onError, so the view shows the same error as for a failed request.
                        onError(ApiException.handleException(NullPointerException("data is empty")))
                    }
                }
                override fun onError(e: ApiException?) {
                    if(!isViewAttached()) return
                    getView()?.showError(e!!.code, e.message)
                }
            }
        )

        getDisposables().add(disposable)
    }

    fun loadCategoryMenus(refresh: Boolean, ns: String, type: String, id: String){
        if (refresh){
            categoryMenus.clear()
        }
        if(!isViewAttached()){
            return
        }

        // 取消上一次尚未完成的请求
        getDisposables().clear()
        try {
            getView()?.setEnabled(refresh)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val disposable = BoxApi.getInstance().getMusicCategory(
            ns, type, id,
            object : ErrorReportingCallBack<CacheResult<MusicCategoryBean>>() {
                override fun onSuccess(result: CacheResult<MusicCategoryBean>?) {
                    if (result?.data != null && result.data.result != null) {
                        categoryMenus.addAll(result.data.result)
                        getView()?.showLoading()
                    } else {
                        onError(ApiException.handleException(NullPointerException("data is empty")))
                    }

                }

                override fun onError(e: ApiException?) {
                    if(!isViewAttached()) return
                    getView()?.showWarning(e!!.code, e.message)
                }
            }
        )

        getDisposables().add(disposable)
    }
}
