package cn.calnovo.karaoke.box.presenter.productdetail.listener;

import cn.calnovo.karaoke.box.model.net.ProductDetailBean;
import cn.calnovo.karaoke.box.mvp.RequestView;

/**
 * The view of ProductDetailPresenter: the request states, and the loaded details.
 */
public interface ProductDetailRequestCallback extends RequestView {
    void onRequestCallback(ProductDetailBean result);
}
