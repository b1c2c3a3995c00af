package cn.calnovo.karaoke.box.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.databinding.FragmentCampaignBinding;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.jsbridge.JsBridge;
import cn.calnovo.karaoke.box.jsbridge.JsBridgeHost;
import cn.calnovo.karaoke.box.model.event.EventUserInfo;
import cn.calnovo.karaoke.box.model.net.HeaderBean;
import cn.calnovo.karaoke.box.model.net.PayQrBean;
import cn.calnovo.karaoke.box.model.net.PaymentBean;
import cn.calnovo.karaoke.box.model.proxy.ProxyProperty;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.service.MainService;
import cn.calnovo.karaoke.box.utils.DeviceInfo;
import cn.calnovo.karaoke.box.utils.ProxyUtils;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import cn.calnovo.karaoke.box.navigation.AppContext;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.track.TrackType;

import com.alibaba.fastjson.JSON;
import com.calnovo.epg.model.target.TargetGoodsOpen;
import com.calnovo.epg.model.target.TargetPageOpen;
import com.calnovo.epg.model.target.TargetUrlOpen;
import com.calnovo.epg.model.target.TargetWebOpen;
import com.calnovo.sdk.util.StringUtils;
import com.zhouyou.http.exception.ApiException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CampaignFragment extends BaseFragment<FragmentCampaignBinding> implements JsBridgeHost {

    private String pageUrl;
    private boolean showWhite;

    private WebViewClient webClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try {
                if (getViewBinding() != null && getViewBinding().webView.getSettings() != null) {
                    getViewBinding().webView.getSettings().setBlockNetworkImage(false);
                }
                if (getViewBinding() != null) {
                    getViewBinding().webView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Logger.d(e.toString());
            }
            dismissProgressDialog();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (!isDialogShowing()) {
                showProgressDialog();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The bridge is for the page's own site: links and redirects elsewhere are not followed.
            return pageUrl == null || !String.valueOf(request.getUrl().getHost()).equals(Uri.parse(pageUrl).getHost());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handle, SslError error) {
            // 默认处理会在证书错误时取消加载
            super.onReceivedSslError(view, handle, error);
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, message, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            TrackManager.getInstance().trackEvent(TrackType.web_open,view.getUrl(), StringUtils.isEmpty(title)?"":title);
        }
    };


    public static Bundle createBrowserBundle(String url, String url_param) {
        Bundle args = new Bundle();
        args.putString("BROWSER_URL", url);
        args.putString("BROWSER_PARAM", url_param);
        return args;
    }
    public static Bundle createColoredBrowserBundle(String url, String url_param, int color) {
        Bundle args = createBrowserBundle(url,url_param);
        args.putInt("browserBackgroundColor",color);
        return args;

    }

    public static Bundle createWhiteBrowserBundle(String url, String url_param, boolean show_white) {
        Bundle args = new Bundle();
        args.putString("BROWSER_URL", url);
        args.putBoolean("showWhite", show_white);
        args.putString("BROWSER_PARAM", url_param);
        return args;
    }

    @Override
    protected FragmentCampaignBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup viewGroup) {
        return FragmentCampaignBinding.inflate(inflater, viewGroup, false);
    }

    @Override
    public boolean isEventBusEnabled() {
        return true;
    }

    /**
     * New arguments replace the page's; without them the page reloads from the ones it has.
     */
    private void initFromBundle(@Nullable Bundle arguments) {
        if (arguments != null) {
            this.setArguments(arguments);
        }
        applyBrowserOptions(getArguments());
        loadInitialPage();
    }

    protected void loadInitialPage() {
        Bundle args = getArguments();
        if (args != null) {
            String url_param = args.containsKey("BROWSER_PARAM") ? args.getString("BROWSER_PARAM") : "";
            if (!TextUtils.isEmpty(url_param))
                fetchCampaignUrl(url_param);
            else {
                pageUrl = args.containsKey("BROWSER_URL") ? args.getString("BROWSER_URL") : "";
                if (!TextUtils.isEmpty(pageUrl))
                    getViewBinding().webView.loadUrl(pageUrl);
                else loadErrorPage();
            }
        } else {
            loadErrorPage();
        }
    }

    private void fetchCampaignUrl(String url_param) {
        disposables.add(BoxApi.getInstance().getHtmlRes(url_param, new ErrorReportingCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                if (!TextUtils.isEmpty(s)) {
                    pageUrl = s;
                    getViewBinding().webView.loadUrl(pageUrl);
                } else loadErrorPage();
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                loadErrorPage();
            }

            @Override
            public void onStart() {
                super.onStart();
                showProgressDialog();
            }
        }));
    }

    @Override
    protected View getContentView() {
        return getViewBinding().webView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupWebView();
        applyBrowserOptions(getArguments());

        loadInitialPage();
    }

    private void setupWebView() {
        WebSettings webSettings = getViewBinding().webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setBlockNetworkImage(true);//网络图片加载被被阻塞，在后面方法中恢复
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setLoadsImagesAutomatically(true);

        getViewBinding().webView.setOnKeyListener(new WebKeyListener());
        getViewBinding().webView.setWebViewClient(webClient);
        getViewBinding().webView.setWebChromeClient(chromeClient);

        getViewBinding().webView.addJavascriptInterface(new JsBridge(this), "JSCampaign");

        if (!TextUtils.isEmpty(ProxyProperty.getHost()) && getContext() != null)
            ProxyUtils.setProxy(getViewBinding().webView, ProxyProperty.getHost(), ProxyProperty.getPort(), requireActivity().getApplication().getClass().getName());
    }

    private void loadErrorPage() {
        getViewBinding().webView.loadUrl("file:///android_asset/html/404.html");
    }




    private void releaseWebView() {
        if (getViewBinding() != null) {
            ViewParent parent = getViewBinding().webView.getParent();
            if (parent != null) ((ViewGroup) parent).removeView(getViewBinding().webView);
            getViewBinding().webView.stopLoading();
            getViewBinding().webView.getSettings().setJavaScriptEnabled(false);
            getViewBinding().webView.clearHistory();
            getViewBinding().webView.clearView();
            getViewBinding().webView.removeAllViews();
            getViewBinding().webView.destroy();
        }
    }


    private void requestUserInfoService(String extra) {
        if (getContext() != null) {
            Intent intent = new Intent(getContext(), MainService.class);
            intent.setAction("ACTION_GETUSER");
            intent.putExtra("extra", extra);
            getContext().startService(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && getViewBinding() != null && getViewBinding().webView.canGoBack()) {
            getViewBinding().webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void applyBrowserOptions(@Nullable Bundle arg) {
        showWhite = arg != null && arg.getBoolean("showWhite", false);
        int color = arg != null && arg.containsKey("browserBackgroundColor") ? arg.getInt("browserBackgroundColor") : Color.TRANSPARENT;

        getViewBinding().getRoot().setBackgroundColor(color);
        getViewBinding().webView.setBackgroundColor(showWhite ? Color.WHITE : Color.TRANSPARENT);
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventUserInfo(EventUserInfo info) {
        dismissProgressDialog();
        if ("USER_GET_COMPLETED_ACTIVE".equals(info.mActionFrom) && info.mEventType == 20) {
            sendToActivity(R.string.msg_activity_status_ok);
            showActivityControls();
        }
    }

    @Override
    public void pageOpen(String sType, String data, String pageName) {
        try {
            switch (sType) {
                case "pageOpen":
                    AppContext.openPage(this, JSON.parseObject(data, TargetPageOpen.class), pageName);
                    break;
                case "urlOpen":
                    AppContext.openUrl(this, JSON.parseObject(data, TargetUrlOpen.class), pageName);
                    break;

                case "goodsOpen":
                    AppContext.openGoods(this, JSON.parseObject(data, TargetGoodsOpen.class), pageName);
                    break;
                case "webOpen":
                    AppContext.openWeb(this, JSON.parseObject(data, TargetWebOpen.class), pageName);
                    break;
            }
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    @Override
    public void close() {
        showActivityControls();
    }

    @Override
    public void getFreeVip(String param) {
        showProgressDialog();
        disposables.add(BoxApi.getInstance().achieveActivity(param, new ErrorReportingCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                requestUserInfoService("USER_GET_COMPLETED_ACTIVE");
            }
            @Override
            public void onError(ApiException e) {
                super.onError(e);
                dismissProgressDialog();
                final int code = e.getCode();
                int msgResId;
                switch (code) {
                    case 3010:
                        msgResId = R.string.msg_activity_status_no_right;
                        break;
                    case 3011:
                        msgResId = R.string.msg_activity_status_not_started;
                        break;
                    case 3012:
                        msgResId = R.string.msg_activity_status_finish;
                        break;
                    case 3013:
                        msgResId = R.string.msg_activity_status_received;
                        break;
                    default:
                        msgResId = R.string.msg_server_error;
                        break;

                }
          ToastHelper.getInstance().showBottomText(getContext(),msgResId);
            }
        }));
    }

    @Override
    public String getHeader() {
        try {
            return JSON.toJSONString(HeaderBean.create());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void getProductList(String params, String callback) {
        disposables.add(AppSettings.getApi().getProductListByScene(params, new ErrorReportingCallBack<PaymentBean>() {
            @Override
            public void onSuccess(final PaymentBean paymentBean) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getViewBinding().webView.evaluateJavascript(callback + "(" + JSON.toJSONString(JSON.toJSONString(paymentBean)) + ")", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            //此处为 js 返回的结果
                            android.util.Log.d("evaluateJavascript", value);
                        }
                    });
                }
            }
        }));
    }

    @Override
    public String getDeviceInfo() {
        try {
            return JSON.toJSONString(DeviceInfo.getInstance().getDeviceInfo());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public String getUserInfo() {
        try {
            return JSON.toJSONString(UserInfoManager.getInstance().getUser());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void logout() {
        //执行退出登录操作
        AppSettings.getInstance().reloadConfig(getBaseActivity());
    }

    @Override
    public void getOrder(String payType, String data) {
        disposables.add(AppSettings.getApi().getPayQrcode(payType, new ErrorReportingCallBack<PayQrBean>() {
            @Override
            public void onSuccess(final PayQrBean payQr) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getViewBinding().webView.evaluateJavascript(data + "('" + JSON.toJSONString(payQr) + "')", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            //此处为 js 返回的结果
                            android.util.Log.d("evaluateJavascript", value);
                        }
                    });
                }
            }
        }));
    }


    @Override
    public void updateUser() {
        //请求网络更新用户信息
        requestUserInfoService("");
    }

    @Override
    public void releasePlay() {
        // 停止播放
        getRestorePlay();
        releasePlayer();
    }

    @Override
    public void restorePlay() {
        // 恢复播放
        restorePlayState(null);
    }

    @Override
    public void onNewData(Object parameter) {
        super.onNewData(parameter);
        Bundle bundle = parameter instanceof Bundle ? (Bundle) parameter : null;
        if ((getBaseActivity() != null && getBaseActivity().currentFragment == this) || bundle == null) {
            initFromBundle(bundle);
        }
    }

    @Override
    public void onDestroyView() {
        releaseWebView();
        if (getContext() != null)
            ProxyUtils.clearProxy(getViewBinding().webView, requireActivity().getApplication().getClass().getName());
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getViewBinding() != null) {
            getViewBinding().webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getViewBinding() != null) {
            getViewBinding().webView.onResume();
        }

    }

    private class WebKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && getViewBinding().webView.canGoBack()) {
                getViewBinding().webView.goBack();
                return true;
            }
            return false;
        }
    }
}
