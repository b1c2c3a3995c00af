/*
 * Shows a web page full screen in a dialog with JavaScript enabled. The page calls back through a
 * bridge object registered as "JSCampaign". Each bridge call is posted to the WebView's thread and
 * then passed to the ActionListener. setOnShowAction and initContent share onShowAction: an action
 * set before the content is ready is held and run once at the end of initContent. loadUrl does
 * nothing until initContent has found the web view, so pages are loaded from the show action or
 * afterwards. releaseResources removes the bridge and destroys the view, after which bridge calls
 * and loadUrl do nothing.
 */
package cn.calnovo.karaoke.box.dialog;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.calnovo.karaoke.box.open.R;

import com.calnovo.ui.dialog.base.BaseDialogFragment;
import com.calnovo.ui.dialog.config.DialogConfig;

/**
 * A web page (campaign, notice, dynamic pay dialog) over the screen. The page talks back through
 * the "JSCampaign" bridge: pause or resume the song, open a target, pass a message, close.
 */
public class CampaignDialog extends BaseDialogFragment {
    /**
     * Created with the dialog, so setPriority works before it is shown; getConfig returns this
     * same object.
     */
    private final DialogConfig config = new DialogConfig();
    private ActionListener actionListener;
    /**
     * Held only until initContent runs it, then cleared.
     */
    private Runnable onShowAction;
    /**
     * Null until initContent and again after releaseResources; every use checks for null first.
     */
    private WebView webView;

    /**
     * What the page asks of the host.
     */
    public interface ActionListener {
        void onLoadFinished();

        void onPausePlay();

        void onMessage(String message);

        void onOpenTarget(String type, String targetJson, String title);

        void onResumePlay();
    }

    public void setPriority(int priority) {
        config.setPriority(priority);
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Runs once the dialog is shown: at once when it shows already, else when its content is ready.
     */
    public void setOnShowAction(Runnable onShowAction) {
        // Once the view exists the action runs right away and is not stored.
        if (webView != null && onShowAction != null) {
            onShowAction.run();
            return;
        }
        this.onShowAction = onShowAction;
    }

    public void loadUrl(String url) {
        if (webView != null && url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public DialogConfig getConfig() {
        return config;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_campaign;
    }

    @Override
    public int getThemeResId() {
        return R.style.dialog_full_screen;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void initContent() {
        View root = getView();
        // Without a root view there is no web view, so a pending show action stays held.
        if (root == null) return;
        webView = root.findViewById(R.id.dialog_campaign_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (actionListener != null) actionListener.onLoadFinished();
            }
        });
        // Registered before the show action runs, so a page loaded from that action can reach the
        // bridge.
        webView.addJavascriptInterface(new Bridge(), "JSCampaign");
        webView.requestFocus();
        // Taken and cleared before running, so the held action runs only once.
        Runnable action = onShowAction;
        onShowAction = null;
        if (action != null) action.run();
    }

    @Override
    public void releaseResources() {
        if (webView != null) {
            // The bridge is removed before the view is destroyed.
            webView.removeJavascriptInterface("JSCampaign");
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Called by the page's script (on the WebView's thread): each call goes on to the host on the
     * main thread.
     */
    private class Bridge {
        @JavascriptInterface
        public void close() {
            post(() -> dismiss());
        }

        @JavascriptInterface
        public void releasePlay() {
            // The page calls this by its exact name to pause the song, so renaming it breaks the
            // page.
            post(() -> {
                if (actionListener != null) actionListener.onPausePlay();
            });
        }

        /**
         * The page calls this by its exact name to resume the song.
         */
        @JavascriptInterface
        public void restoryPlay() {
            post(() -> {
                if (actionListener != null) actionListener.onResumePlay();
            });
        }

        @JavascriptInterface
        public void message(String message) {
            post(() -> {
                if (actionListener != null) actionListener.onMessage(message);
            });
        }

        @JavascriptInterface
        public void pageOpen(String type, String targetJson, String title) {
            post(() -> {
                if (actionListener != null) actionListener.onOpenTarget(type, targetJson, title);
            });
        }

        /**
         * webView is read once into a local, so a release in between cannot null it between the
         * check and the post; after release, calls are dropped.
         */
        private void post(Runnable runnable) {
            WebView view = webView;
            if (view != null) view.post(runnable);
        }
    }
}
