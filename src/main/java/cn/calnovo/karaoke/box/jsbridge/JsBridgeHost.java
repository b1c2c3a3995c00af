/*
 * Callbacks that JsBridge forwards page-script calls to; the three String-returning methods supply
 * values handed back to JavaScript.
 */
package cn.calnovo.karaoke.box.jsbridge;

/**
 * WebView 交互接口
 *
 */
public interface JsBridgeHost {

    void close();

    String getDeviceInfo();

    void getFreeVip(String extraData);

    String getHeader();

    void getOrder(String orderType, String products);

    String getUserInfo();

    void logout();

    void pageOpen(String url, String title, String fullScreen);

    void releasePlay();

    void restorePlay();

    void updateUser();

    void getProductList(String productType, String channel);
}
