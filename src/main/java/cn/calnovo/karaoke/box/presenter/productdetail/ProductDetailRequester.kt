/*
 * Connects a ProductDetailsModel to a RefreshUiListener. requestDetails registers this object as
 * the model's callback and then starts the request. Results come back through onDetailsLoaded,
 * which makes two refresh calls, or through onDetailsError, which calls showLoadFailed.
 */
package cn.calnovo.karaoke.box.presenter.productdetail

import com.orhanobut.logger.Logger
import cn.calnovo.karaoke.box.model.net.ProductDetailBean
import cn.calnovo.karaoke.box.model.productdetail.ProductDetailsModel
import cn.calnovo.karaoke.box.presenter.productdetail.listener.ProductDetailCallback
import cn.calnovo.karaoke.box.presenter.productdetail.listener.RefreshUiListener

class ProductDetailRequester(private val refreshUIListener: RefreshUiListener) : ProductDetailCallback {
    private val model: ProductDetailsModel

    init {
        model = ProductDetailsModel()
    }

    override fun onDetailsLoaded(result: ProductDetailBean) {
        // The log uses the error level to record a timestamp taken on arrival.
        Logger.e("dev===>time3:" + System.currentTimeMillis())
        refreshUIListener.refreshDetailInfo(result)
        refreshUIListener.refreshDetailContent(result)
    }

    override fun onDetailsError() {
        refreshUIListener.showLoadFailed()
    }

    fun getModel(): ProductDetailsModel {
        return model
    }

    fun requestDetails(ns: String, type: String, id: String) {
        // The callback is set before the request starts, so a response that arrives at once still
        // finds a receiver.
        model.setProductDetailsCallback(this)
        model.requestProductDetails(ns, type, id)
    }
}
