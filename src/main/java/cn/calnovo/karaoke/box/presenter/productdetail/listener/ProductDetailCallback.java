/*
 * The two outcomes of a product-details request: the loaded ProductDetailBean, or a failure that
 * carries no detail.
 */
package cn.calnovo.karaoke.box.presenter.productdetail.listener;

import cn.calnovo.karaoke.box.model.net.ProductDetailBean;

/**
 * Receives the outcome of ProductDetailsModel.requestProductDetails.
 */
public interface ProductDetailCallback {
    void onDetailsLoaded(ProductDetailBean result);

    void onDetailsError();
}
