/*
 * Connects a product-detail presenter to one ProductDetailCallback: it registers itself as the
 * presenter's view, starts loads, and turns request results into loaded or error callbacks. Call
 * onCreateView before requesting, set the callback before any result arrives, and call onDestroy
 * to detach.
 */
package cn.calnovo.karaoke.box.model.productdetail

import com.orhanobut.logger.Logger
import cn.calnovo.karaoke.box.mvp.RequestView
import cn.calnovo.karaoke.box.presenter.productdetail.ProductDetailPresenter
import cn.calnovo.karaoke.box.presenter.productdetail.listener.ProductDetailCallback
import cn.calnovo.karaoke.box.presenter.productdetail.listener.ProductDetailRequestCallback
import cn.calnovo.karaoke.box.model.net.ProductDetailBean

class ProductDetailsModel : ProductDetailRequestCallback {
    /**
     * Unset until setProductDetailsCallback runs; a result or failure arriving earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var callback: ProductDetailCallback

    /** Each model has its own, so one model's attach or detach leaves another's requests alone. */
    private val requestPresenter = ProductDetailPresenter<RequestView>()

    fun onCreateView() {
        requestPresenter.attachView(this)
    }

    fun onDestroy() {
        requestPresenter.detachView()
    }

    override fun onRequestPrepared(isPrepared: Boolean) {
    }

    override fun onRequestCallback(result: ProductDetailBean) {
        Logger.e(TAG + "=======success=======>onRequestCallback:$result")
        callback.onDetailsLoaded(result)
    }

    /**
     * Code and message are only logged; the callback gets a bare error signal without them.
     */
    override fun onRequestFailed(code: Int, error: String?) {
        Logger.e(TAG + "=======failure=======>onRequestFailed-------code:$code-------error:$error")
        callback.onDetailsError()
    }

    override fun onRequestSuccess() {
    }

    /**
     * 请求数据
     */
    fun requestProductDetails(ns: String, type: String, id: String) {
        Logger.e(TAG + "==================>  request start")
        requestPresenter.loadProductDetails(true, ns, type, id)
    }

    /**
     * 回调请求结果
     *
     * @param callback 回调接口
     */
    fun setProductDetailsCallback(callback: ProductDetailCallback) {
        // Replaces any earlier callback, so later results go only to this one.
        this.callback = callback
    }

    companion object {
        private const val TAG = "zl-ProductDetailsModel--"
    }
}
