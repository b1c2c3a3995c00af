/*
 * Displays the address passed in the "BROWSER_URL" argument in a WebView, or a bundled 404 page
 * when no address is given. configureWebView blocks network images at first, and the client's
 * onPageFinished lifts that block, so text renders before images. The webView field is assigned in
 * onViewCreated before configuration and loading. onPause and onResume forward to the WebView, and
 * onDestroy detaches and destroys it.
 */
package cn.calnovo.karaoke.box.fragment

import android.graphics.Bitmap
import android.graphics.Color
import android.net.http.SslError
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.orhanobut.logger.Logger
import cn.calnovo.karaoke.box.databinding.FragmentWebCommonBinding
import cn.calnovo.karaoke.box.fragment.base.BaseFragment

class WebCommFragment : BaseFragment<FragmentWebCommonBinding>() {
    /**
     * Assigned in onViewCreated; onPause, onResume and onDestroy read it and rely on that
     * assignment.
     */
    lateinit var webView: WebView
    private var url: String? = null

    override fun getContentView(): View {
        return viewBinding.webView
    }

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentWebCommonBinding {
        return FragmentWebCommonBinding.inflate(inflater, container, false)
    }

    private val webViewClient: WebViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Failures while re-enabling images are only logged, so a finished load never throws
            // from here.
            try {
                val webSetting: WebSettings = webView.getSettings()
                webSetting.setBlockNetworkImage(false)
                webView.setVisibility(View.VISIBLE)
            } catch (e: Exception) {
                Logger.d(e.toString())
            }
        }
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // the default implementation cancels the load on certificate errors
            super.onReceivedSslError(view, handler, error)
        }
    }
    private val webChromeClient: WebChromeClient = BrowserChromeClient()

    private fun configureWebView() {
        val webSettings: WebSettings = webView.getSettings()
        webSettings.setJavaScriptEnabled(true)
        webSettings.setBuiltInZoomControls(true)
        // Blocking stays in force until onPageFinished turns it off again.
        webSettings.setBlockNetworkImage(true)
        webSettings.setUseWideViewPort(true)
        webSettings.setLoadWithOverviewMode(true)
        webSettings.setPluginState(WebSettings.PluginState.ON)
        webSettings.setDefaultTextEncodingName("UTF-8")
        webSettings.setLoadsImagesAutomatically(true)

        webView.setWebViewClient(webViewClient)
        webView.setWebChromeClient(webChromeClient)
        webView.setBackgroundColor(Color.parseColor("#00000000"))

    }

    private fun loadErrorPage() {
        // Loads a page packaged in the app's assets, so the fallback does not depend on the
        // network.
        webView.loadUrl("file:///android_asset/html/404.html")
    }

    private fun loadPageUrl() {
        // A null or empty address leaves nothing to load, so the bundled error page is shown
        // instead.
        if (url.isNullOrEmpty()) {
            loadErrorPage()
            return
        }
        if (TextUtils.isEmpty(url)) {
            loadErrorPage()
        } else {
            webView.loadUrl(url!!)
        }
    }


    /**
     * Detaches the WebView from its parent before stopping, clearing and destroying it, so the
     * view is no longer in the hierarchy when destroy runs.
     */
    private fun releaseWebView() {
        val view: ViewParent? = webView.getParent()
        if (view != null) {
            val member: ViewGroup = view as ViewGroup
            member.removeView(webView)
        }
        webView.stopLoading()
        val webSettings = webView.getSettings()
        webSettings.setJavaScriptEnabled(false)
        webView.clearHistory()
        webView.clearView()
        webView.removeAllViews()
        webView.destroy()
    }

    override fun onDestroy() {
        // The WebView is released before the base class finishes its own teardown.
        releaseWebView()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val bundle = arguments
        // If the key is absent, url stays null and loadPageUrl falls back to the error page.
        if (bundle != null && bundle.containsKey("BROWSER_URL")) {
            url = bundle.getString("BROWSER_URL")
        }
        webView = viewBinding.webView

        configureWebView()
        loadPageUrl()
    }

    /**
     * Nested class with no reference to the fragment; each override hands the call to
     * WebChromeClient's own handlers.
     */
    private class BrowserChromeClient:WebChromeClient() {

        override fun onJsAlert(
            view: WebView?, url: String?, message: String?, result: JsResult?
        ): Boolean {
            return super.onJsConfirm(view, url, message, result)
        }

        override fun onJsConfirm(
            view: WebView?, url: String?, message: String?, result: JsResult?
        ): Boolean {
            return super.onJsConfirm(view, url, message, result)
        }

        override fun onJsPrompt(
            view: WebView?, url: String?, message: String?,defaultValue: String?, result: JsPromptResult?
        ): Boolean {
            return super.onJsPrompt(view,url,message,message,result)
        }

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
        }

    }
}
