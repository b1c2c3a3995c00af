/*
 * Loads one product detail through BoxApi and reports each stage to the attached view.
 * onRequestPrepared comes first, then either onRequestSuccess followed by the detail passed to the
 * view as a ProductDetailRequestCallback, or onRequestFailed with the error code and message. A
 * response without data is handled as an error. Every callback checks that the view is still
 * attached before it touches it.
 */
package cn.calnovo.karaoke.box.presenter.productdetail

import cn.calnovo.karaoke.box.api.BoxApi
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack
import cn.calnovo.karaoke.box.mvp.BasePresenter
import cn.calnovo.karaoke.box.mvp.Presenter
import cn.calnovo.karaoke.box.mvp.RequestView
import cn.calnovo.karaoke.box.model.net.ProductDetailBean
import cn.calnovo.karaoke.box.presenter.productdetail.listener.ProductDetailRequestCallback
import com.zhouyou.http.cache.model.CacheResult
import com.zhouyou.http.exception.ApiException

class ProductDetailPresenter<V : RequestView> : BasePresenter<V>(io.reactivex.disposables.CompositeDisposable()), Presenter<V> {

    private val details = ArrayList<ProductDetailBean>()

    fun loadProductDetails(isFirstLoad: Boolean, ns: String, type: String, id: String) {
        // Clearing happens before the attachment check, so a first load empties the list even when
        // no view is attached.
        if (isFirstLoad) details.clear()
        if (!isViewAttached) return
        view.onRequestPrepared(isFirstLoad)
        // Disposing the earlier subscription first means only the newest request can reach the
        // view.
        disposables.clear()
        disposables.add(
            BoxApi.getInstance().getProductDetail(ns, type, id,
                object : ErrorReportingCallBack<CacheResult<ProductDetailBean>>() {
                    // This flag belongs to this one request, so a cache hit from an earlier load
                    // does not hide this request's errors.
                    private var loadedFromCache = false
                    override fun onSuccess(result: CacheResult<ProductDetailBean>) {
                        if (!isViewAttached) {
                            return
                        }
                        if (result.data != null) {
                            if (result.isFromCache) {
                                loadedFromCache = true
                            }
                            view.onRequestSuccess()
                            (view as ProductDetailRequestCallback).onRequestCallback(result.data)
                        } else {
                            // Null data becomes an ApiException through the same error path, so a
                            // cached success still suppresses the failure message.
                            onError(ApiException.handleException(NullPointerException("data is empty")))
                        }
                    }

                    override fun onError(e: ApiException) {
                        // The base callback handles the error before the attachment check, so that
                        // handling runs even after the view is gone.
                        super.onError(e)
                        if (!isViewAttached) {
                            return
                        }
                        // A cached result was already shown, so the failure is not reported
                        if (!loadedFromCache) {
                            view.onRequestFailed(e.code, e.message)
                        }
                    }
                })
        )
    }
}
