package cn.calnovo.karaoke.box.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.jsbridge.JsBridge;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.DeviceInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CampaignFragmentTest {
    private static final String SERVER = System.getProperty("karaoke.server");

    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    /**
     * The about page asks the server for its page (html/getRes) and loads it; the page's JSCampaign bridge
     * answers its calls (device info; product list through the page's callback); the server's refusal of a free-VIP
     * campaign is told; a reopening without new arguments keeps the page (they are not replaced by saved state).
     */
    @Test
    public void aboutPageLoadsTheServersPageAndTheBridgeAnswers() throws Exception {
        MainActivity activity = PaymentFragmentTest.home();
        activity.openPageWithBundle(CampaignFragment.class, CampaignFragment.createBrowserBundle("", "aboutUs"));
        String page = SERVER + "ott/html/aboutUs";
        assertTrue(LocalBackend.await(() -> page.equals(loaded(activity)), 10000));

        WebView web = webView(activity);
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("JSCampaign");
        assertTrue(bridge.getDeviceInfo().contains(DeviceInfo.getInstance().getDeviceId()));
        bridge.getProductList("1", "cb");
        assertTrue(LocalBackend.await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("cb(\""), 10000));
        // The list reaches the callback as one string literal, whole though a description holds an apostrophe.
        String call = shadowOf(web).getLastEvaluatedJavascript();
        String list = (String) JSON.parse(call.substring(3, call.length() - 1));
        assertTrue(list.contains("\"productid\":\"P1\"") && list.contains("a year's"));

        // Links stay on the page's own site, where the bridge is meant to be reached.
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, request(SERVER + "ott/html/check")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/")));

        bridge.getFreeVip("{}");
        assertTrue(LocalBackend.await(() -> ToastText.latest().contains(activity.getString(R.string.msg_server_error)), 10000));

        ((CampaignFragment) activity.getCurrentFragment()).onNewData(null);
        LocalBackend.await(() -> false, 1500);
        assertEquals(page, loaded(activity));
    }

    /** The plain web page loads the address it is given. */
    @Test
    public void webPageLoadsItsAddress() throws Exception {
        MainActivity activity = PaymentFragmentTest.home();
        Bundle args = new Bundle();
        args.putString("BROWSER_URL", SERVER + "ott/html/check");
        activity.openPageWithBundle(WebCommFragment.class, args);
        assertTrue(LocalBackend.await(() -> (SERVER + "ott/html/check").equals(loaded(activity)), 10000));
    }

    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    private static WebView webView(MainActivity activity) {
        return activity.getCurrentFragment() == null || activity.getCurrentFragment().getView() == null ? null
                : activity.getCurrentFragment().getView().findViewById(R.id.web_view);
    }

    private static String loaded(MainActivity activity) {
        WebView web = webView(activity);
        return web == null ? null : shadowOf(web).getLastLoadedUrl();
    }
}
