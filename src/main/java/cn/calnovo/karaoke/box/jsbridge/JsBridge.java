/*
 * Object exposed to a WebView so page scripts can call into the app. Every method carries
 * @JavascriptInterface and forwards its arguments to the JsBridgeHost given at construction, or
 * returns that host's result.
 */
package cn.calnovo.karaoke.box.jsbridge;

import android.webkit.JavascriptInterface;

public class JsBridge {

    private JsBridgeHost host;

    public JsBridge(JsBridgeHost host) {
        this.host = host;
    }


    @JavascriptInterface
    public void close() {
        host.close();
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        return host.getDeviceInfo();
    }

    @JavascriptInterface
    public void getFreeVip(String extraData) {
        host.getFreeVip(extraData);
    }

    @JavascriptInterface
    public String getHeader() {
        return host.getHeader();
    }

    @JavascriptInterface
    public void getOrder(String orderType, String products) {
        host.getOrder(orderType, products);
    }

    @JavascriptInterface
    public String getUserInfo() {
        return host.getUserInfo();
    }

    @JavascriptInterface
    public void logout() {
        host.logout();
    }

    @JavascriptInterface
    public void pageOpen(String url, String title, String fullScreen) {
        // Every argument arrives from JavaScript as a string, fullScreen included, and is passed
        // on without parsing.
        host.pageOpen(url, title, fullScreen);
    }

    @JavascriptInterface
    public void releasePlay() {
        host.releasePlay();
    }

    @JavascriptInterface
    public void restoryPlay() {
        // Scripts call this as restoryPlay, while the host method is restorePlay; renaming either
        // one changes the name on that side only.
        host.restorePlay();
    }

    @JavascriptInterface
    public void updateUser() {
        host.updateUser();
    }

    @JavascriptInterface
    public void getProductList(String productType, String channel) {
        host.getProductList(productType, channel);
    }
}
