package cn.calnovo.karaoke.box.presenter.productdetail.listener;

import cn.calnovo.karaoke.box.model.net.ProductDetailBean;

/**
 * The screen a ProductDetailRequester refreshes with the loaded details.
 */
public interface RefreshUiListener {
    void refreshDetailInfo(ProductDetailBean result);

    void refreshDetailContent(ProductDetailBean result);

    void showLoadFailed();
}
