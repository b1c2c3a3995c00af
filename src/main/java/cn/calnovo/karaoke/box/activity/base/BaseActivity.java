/*
 * Base for the app's activities. It inflates a subclass's view binding as content, routes page
 * changes with open-page tracking, and gates the payment page behind free-VIP, login and channel
 * checks. It also shows the login, tip, pay and exit dialogs, and forwards player controls to the
 * PlayerManager singleton. Fragment navigation from openPage and openPageWithBundle meets in
 * routePage, which hands payment requests to openPageWithTrack; that method may park the page in
 * the pending-page fields, which onResume replays. Payment arguments saved while login is required
 * wait in pendingBundle until a payment route or openPendingPayment takes them.
 */
package cn.calnovo.karaoke.box.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.app.AppActivityRegistry;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.consts.ConstPage;
import cn.calnovo.karaoke.box.device.RecordListenManager;
import cn.calnovo.karaoke.box.device.RecorderManager;
import cn.calnovo.karaoke.box.dialog.ExitAppDialog;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.dialog.contenter.impl.LoginDialogContent;
import cn.calnovo.karaoke.box.dialog.contenter.impl.LoginQrDialogContent;
import cn.calnovo.karaoke.box.dialog.contenter.impl.TipDialogContent;
import cn.calnovo.karaoke.box.dialog.contenter.impl.VipDialogContent;
import cn.calnovo.karaoke.box.dialog.contenter.impl.VipPayDialogContent;
import cn.calnovo.karaoke.box.navigation.AppContext;
import cn.calnovo.karaoke.box.fragment.FreeGetVipFragment;
import cn.calnovo.karaoke.box.fragment.HomeFragment;
import cn.calnovo.karaoke.box.fragment.MusicSearchFragment;
import cn.calnovo.karaoke.box.fragment.PaymentFragment;
import cn.calnovo.karaoke.box.fragment.PlayListFragment;
import cn.calnovo.karaoke.box.model.net.ActionActive;
import cn.calnovo.karaoke.box.model.net.BootConfigBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.payment.PaymentPopupManager;
import cn.calnovo.karaoke.box.player.advise.CreatePlayInfo;
import cn.calnovo.karaoke.box.player.advise.PlayAdvise;
import cn.calnovo.karaoke.box.player.advise.PlayModel;
import cn.calnovo.karaoke.box.player.advise.RestorePlay;
import cn.calnovo.karaoke.box.player.core.PlayerEffect;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.track.TrackConst;
import cn.calnovo.karaoke.box.track.TrackDot;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.utils.APPUtils;
import cn.calnovo.karaoke.box.utils.DeviceInfo;
import cn.calnovo.karaoke.box.utils.LocaleManager;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import cn.calnovo.karaoke.box.utils.kotlin.BootConfigUtil;
import cn.calnovo.track.TrackType;

import com.calnovo.sdk.util.NetworkUtil;
import com.calnovo.sdk.util.StringUtils;
import com.calnovo.ui.dialog.DialogHolder;
import com.calnovo.ui.dialog.DialogManager;
import com.calnovo.ui.dialog.UniversalDialog;

import com.orhanobut.logger.Logger;

import java.util.LinkedHashMap;

import me.jessyan.autosize.AutoSizeCompat;
import me.jessyan.autosize.utils.AutoSizeUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * VB is the binding type returned by inflateBinding; the instance is kept for getBinding.
 */
public abstract class BaseActivity<VB extends ViewBinding> extends RxLifecycleActivity {
    /**
     * Snapshot stored by getRestorePlay; restorePlayState uses it when given null and resets it to
     * null afterwards, so it is applied at most once.
     */
    protected RestorePlay restorePlay;
    /**
     * Set true in onStop and false in onResume; paused below is set true in onPause and false in
     * onResume.
     */
    protected boolean stopped;
    protected boolean paused;
    private VB binding;
    private LinearLayout backLayout;
    /**
     * Captured once per instance; the player methods of this class forward to it, while
     * restorePlayState also reads the singleton directly.
     */
    private PlayerManager playerController = PlayerManager.getInstance();
    /**
     * Page held back by openPageWithTrack while AppSettings.canHandleActivity returns true, with
     * its data and the message namespace, type and id for tracking; resumePendingPage replays it
     * from onResume. When cleared, the string fields return to empty, not null.
     */
    private Class<?> pendingPageClass;
    private Object pendingPageObject;
    private boolean eventBusRegistered = false;
    private String pendingMessageNs = "";
    private String pendingMessageType = "";
    private String pendingMessageId = "";
    /**
     * Dialogs are kept so each show can check isShowing and dismiss the previous instance before
     * building a new one; showLoginDialog returns while payDialog is showing, and showPayDialog
     * dismisses a showing loginDialog.
     */
    private UniversalDialog loginDialog;
    private UniversalDialog tipDialog;
    private UniversalDialog payDialog;
    /**
     * Payment arguments saved before a login prompt. They are used once, by takePendingBundle or
     * openPendingPayment, and dropped when the pay dialog is cancelled or there is no network.
     */
    private Bundle pendingBundle;

    /**
     * Called once from onCreate after super.onCreate; the returned binding's root becomes the
     * content view, so the full_back_lay lookup only finds a view this layout contains.
     */
    protected abstract VB inflateBinding(@NonNull LayoutInflater inflater);

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time focus returns, the window's current system UI visibility flags are passed to
        // DialogManager.
        if (hasFocus) {
            DialogManager.INSTANCE.setUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
        }
    }

    public void onPlayerStart() {
    }

    public void onPlayerStop() {
    }

    /**
     * Hook for a page that asks its activity to reload what it shows.
     */
    public void refresh() {
    }

    /**
     * Hook for a page that asks its activity to pause what it runs.
     */
    public void onPauseRequested() {
    }

    public void onPlayerSizeChanged(int width, int height, int padl, int padr, boolean isFullScreen) {
    }

    /**
     * When true, onPause and onResume also report this activity and its class to AppSettings.
     */
    protected boolean needsPlayerTracking() {
        return false;
    }

    /**
     * backLayout is null when the layout has no full_back_lay, and the call then does nothing.
     */
    public void setBackLayoutVisible(boolean visible) {
        if (backLayout != null)
            backLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void onBackLayoutChanged(boolean visible) {
    }

    public boolean isFullScreenPage() {
        return false;
    }

    public void onFullscreenChanged(boolean isFullscreen) {
    }

    private void clearPendingPage() {
        pendingPageClass = null;
        pendingPageObject = null;
        pendingMessageNs = "";
        pendingMessageType = "";
        pendingMessageId = "";
    }

    /**
     * Package-private so DialogCallback can drop the saved payment arguments.
     */
    final void clearPendingBundle() {
        pendingBundle = null;
    }

    // Hands out the saved payment bundle when the caller passes none, or a bundle without payment keys.
    private Object takePendingBundle(Object pageObj) {
        // With a saved bundle, a null pageObj or a Bundle lacking sku, JUMP_FROM and IS_VIP_ITEM
        // is replaced whole by the saved bundle, which is then cleared. A Bundle holding any of
        // those keys, or any non-Bundle object, is returned unchanged and the saved bundle stays.
        // Without a saved bundle, pageObj is returned as given.
        if (pendingBundle == null) return pageObj;
        if (pageObj instanceof Bundle) {
            Bundle b = (Bundle) pageObj;
            if (b.containsKey("sku")
                    || b.containsKey("JUMP_FROM")
                    || b.containsKey("IS_VIP_ITEM")) {
                return pageObj;
            }
        } else if (pageObj != null) {
            return pageObj;
        }
        Bundle saved = pendingBundle;
        pendingBundle = null;
        return saved;
    }

    private void resumePendingPage() {
        // Runs from onResume; while AppSettings.canShowPlayer returns false the page stays queued
        // for a later resume.
        if (pendingPageClass == null) return;
        if (!AppSettings.getInstance().canShowPlayer(this)) return;
        // The fields are copied before clearPendingPage wipes them; openPageWithTrack may store
        // them again if the page still has to wait.
        Class<?> pageClass = pendingPageClass;
        Object pageObject = pendingPageObject;
        String pendingPageNamespace = pendingMessageNs;
        String pendingPageType = pendingMessageType;
        String pendingPageId = pendingMessageId;
        clearPendingPage();
        openPageWithTrack(pageClass, pageObject, pendingPageNamespace, pendingPageType, pendingPageId);
    }

    /**
     * A throwaway instance from newInstance only tests whether the class is an Activity, so the
     * class needs an accessible no-argument constructor; any exception is logged and nothing
     * opens. Activities start through an Intent carrying args as extras; anything else goes
     * through this class's routePage, so the payment checks apply.
     */
    private void launchPage(@NonNull Class targetClass, Bundle args) {
        try {
            if (targetClass.newInstance() instanceof Activity) {
                Intent intent = new Intent(this, targetClass);
                if (args != null) {
                    intent.putExtras(args);
                }
                startActivity(intent);
            } else {
                routePage(targetClass, args);
            }
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    /**
     * True when PaymentPopupManager shows its popup; openPageWithTrack then opens nothing.
     */
    private boolean isPlaybackGuarded() {
        return PaymentPopupManager.getInstance().tryShowPopup(this);
    }

    public void openPage(@NonNull Class screenClass) {
        launchPage(screenClass, null);
    }

    public void openPageWithBundle(@NonNull Class screenClass, Bundle args) {
        launchPage(screenClass, args);
    }

    /**
     * Opens a page and fires its track event. If the page has to be deferred,
     * it is queued for resumption instead.
     */
    private void openPageWithTrack(Class<?> targetClass, Object pageObj, String ns, String type, String id) {
        // When canHandleActivity returns true the request is stored and nothing is tracked;
        // resumePendingPage retries it on the next resume.
        AppSettings settings = AppSettings.getInstance();
        if (settings.canHandleActivity(this)) {
            savePendingPage(targetClass, pageObj, ns, type, id);
            return;
        }
        // Clearing first keeps an older queued page from being replayed after this one opens.
        clearPendingPage();
        if (isPlaybackGuarded()) return;
        String pageCode = ConstPage.classToPageCode(targetClass);
        // Unlike the non-payment path in routePage, the event fires even when the page code is
        // empty.
        TrackManager.getInstance().trackEvent(TrackType.open_page, pageCode, ns, type, id);
        // super.routePage skips this class's override, so the payment checks are not re-entered
        // and cannot loop back here.
        super.routePage(targetClass, pageObj);
        // Recorded only after the page was routed; when the popup blocked the page, nothing is
        // recorded.
        PaymentPopupManager.getInstance().recordTrigger(this);
    }

    public void openSearch() {
        openPage(MusicSearchFragment.class);
    }

    public void openPlayList() {
        openPage(PlayListFragment.class);
    }

    public void showLoginDialog() {
        // Without network only a toast shows. While the pay dialog shows, the method returns
        // before the bottom notice. A login dialog already showing is kept and only the notice
        // repeats.
        if (!NetworkUtil.isConnected(this)) {
            showToast(getString(R.string.nonetwork_connect));
            return;
        }
        if (payDialog != null && payDialog.isShowing()) return;
        if (loginDialog == null || !loginDialog.isShowing()) {
            if (loginDialog != null) {
                loginDialog.dismissAllowingStateLoss();
            }
            DialogHolder contentCreater = new LoginDialogContent();
            // When AppSettings has pay info, the QR login content replaces the plain one.
            if (AppSettings.getInstance().getPayInfo() != null) {
                contentCreater = new LoginQrDialogContent();
            }
            loginDialog = new UniversalDialog.Builder(getSupportFragmentManager())
                    .setWidth(-2)
                    .setMaskAlpha(0.5f)
                    .clearPadding()
                    .setBackgroundColor(Color.TRANSPARENT)
                    .setAnimStyle(3)
                    .setContenter(contentCreater)
                    .build();
            loginDialog.showDialog();
        }

        ToastHelper.getInstance().showBottomText(BaseActivity.this, R.string.dialog_wechat_login_notice);
    }

    public void showTipDialog() {
        if (!NetworkUtil.isConnected(this)) {
            showToast(getString(R.string.nonetwork_connect));
            return;
        }
        // Login comes first: while shouldShowLogin is true the tip dialog is not built.
        if (AppSettings.getInstance().shouldShowLogin()) {
            showLoginDialog();
            return;
        }
        // An earlier tip dialog is dismissed whether or not it is showing, so each call builds a
        // fresh one.
        if (tipDialog != null) {
            tipDialog.dismissAllowingStateLoss();
        }
        tipDialog = new UniversalDialog.Builder(getSupportFragmentManager())
                .setWidth(-2)
                .clearPadding()
                .setMaskAlpha(0.5f)
                .setBackgroundColor(Color.TRANSPARENT)
                .setContenter(new TipDialogContent())
                .build();
        tipDialog.showDialog();
    }

    public void showPayDialog(boolean canceledOnTouchOutside, boolean isVip) {
        if (!NetworkUtil.isConnected(this)) {
            // Without network the saved payment arguments are dropped, so a later payment route
            // starts without them.
            clearPendingBundle();
            showToast(getString(R.string.nonetwork_connect));
            return;
        }
        // A pay dialog already showing is left as is; in both cases the bottom notice below is
        // shown.
        if (payDialog == null || !payDialog.isShowing()) {
            // Dismissed so the pay dialog does not open over the login dialog.
            if (loginDialog != null && loginDialog.isShowing()) {
                loginDialog.dismiss();
            }

            if (payDialog != null) {
                payDialog.dismissAllowingStateLoss();
            }

            DialogHolder contentCreater = new VipDialogContent(isVip);
            if (AppSettings.getInstance().getPayInfo() != null) {
                contentCreater = new VipPayDialogContent(isVip);
            }
            // DialogCallback receives canceledOnTouchOutside: with true, Back or Escape only
            // dismisses this dialog; with false they open the exit dialog instead. Its state
            // callback also clears pendingBundle when reported as shown.
            payDialog = new UniversalDialog.Builder(getSupportFragmentManager())
                    .setWidth(-2)
                    .clearPadding()
                    .setMaskDismissable(canceledOnTouchOutside)
                    .setMaskAlpha(0.5f)
                    .setAnimStyle(3)
                    .setBackgroundColor(Color.TRANSPARENT)
                    .setContenter(contentCreater)
                    .setListener(new DialogCallback(this, canceledOnTouchOutside))
                    .build();
            payDialog.showDialog();
        }

        ToastHelper.getInstance().showBottomText(BaseActivity.this, R.string.dialog_wechat_login_notice);
    }

    protected void showExitDialog() {
        BootConfigBean.ExitRecommend exitRecommend = BootConfigUtil.Companion.getInstance().getBootConfig(this).getExitRecommend();
        // An exit recommendation of type 1, 2 or 3 selects ExitAppDialog; any other type, or none,
        // falls back to a plain confirm dialog.
        if (exitRecommend != null && exitRecommend.getType() > 0 && exitRecommend.getType() <= 3) {
            ExitAppDialog exitDialog = new ExitAppDialog();
            exitDialog.setHostActivity(this);
            exitDialog.show(getSupportFragmentManager(), "exit_app_dialog");
        } else {
            // The cancel button has no listener; only the confirm button leads to exitApp.
            UniversalDialog builder = new UniversalDialog.Builder(getSupportFragmentManager())
                    .setTitleRes(R.string.notitce)
                    .setContentRes(R.string.ensure_exit_calnovo)
                    .setAnimStyle(3)
                    .addButton(new UniversalDialog.ButtonConfig().setTextRes(R.string.cancle))
                    .addButton(new UniversalDialog.ButtonConfig()
                            .setTextRes(R.string.ensure)
                            .setListener((dialog, view) -> onExitConfirmed(dialog, view)))
                    .build();
            builder.showDialog();
        }
    }

    /** Whether payment arguments saved before a login prompt wait for openPendingPayment. */
    public boolean hasPendingPayment() {
        return pendingBundle != null;
    }

    public void openPendingPayment() {
        // The bundle is taken and cleared before navigating. With a bundle, the payment page opens
        // with it; without one, it opens only for non-VIP users, and a VIP gets nothing. Both
        // paths pass through routePage, so the login and free-VIP checks run again, and
        // takePendingBundle then finds nothing saved.
        Bundle bundle = pendingBundle;
        pendingBundle = null;
        if (bundle != null) {
            openPageWithBundle(PaymentFragment.class, bundle);
        } else if (!UserInfoManager.getInstance().isVip()) {
            openPage(PaymentFragment.class);
        }
    }

    private void onExitConfirmed(UniversalDialog dialog, View targetView) {
        exitApp();
    }

    /**
     * The exit dialog's exit button.
     */
    public void confirmExit() {
        exitApp();
    }

    private void exitApp() {
        // The close event is built in an anonymous LinkedHashMap whose initializer fills it, so
        // seriesID comes before location; location is getLocation, which returns the player's
        // duration.
        TrackManager.getInstance().trackDot(TrackDot.action_app_close, new LinkedHashMap<TrackConst, Object>() {
            {
                put(TrackConst.seriesID, "");
                put(TrackConst.location, BaseActivity.this.getLocation());
            }
        });
        // TrackManager.onExit runs after the close event has been handed to trackDot and before
        // the app leaves.
        TrackManager.getInstance().onExit();
        // On the online_tjyx_official channel the user is only sent to the home screen with a
        // launcher intent; every other channel goes through APPUtils.exitApp.
        if ("online_tjyx_official".equals(DeviceInfo.getInstance().getChannel())) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } else {
            APPUtils.exitApp(BaseActivity.this);
        }
    }

    private void savePendingPage(Class<?> targetClass, Object pageObj, String ns, String type, String id) {
        pendingPageClass = targetClass;
        pendingPageObject = pageObj;
        pendingMessageNs = ns;
        pendingMessageType = type;
        pendingMessageId = id;
    }

    public boolean handleCustomAction(String type, String value) {
        return false;
    }

    private void handleActionActive(ActionActive actionActive) {
        // The notice, if any, is toasted before the target opens. Only webOpen, urlOpen and
        // pageOpen open anything, and other target types do nothing. A null target type makes the
        // string switch throw, which ends in the log like any other exception.
        try {
            if (StringUtils.isNotEmpty(actionActive.getNotice())) {
                showToast(actionActive.getNotice());
            }
            switch (actionActive.getTargetType()) {
                case "webOpen":
                    AppContext.openWeb(this, actionActive.getWebOpen(), actionActive.getTitle());
                    break;
                case "urlOpen":
                    AppContext.openUrl(this, actionActive.getUrlOpen(), actionActive.getTitle());
                    break;
                case "pageOpen":
                    AppContext.openPage(this, actionActive.getPageOpen(), actionActive.getTitle());
                    break;
            }
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    /**
     * The query runs through BoxApi with the page id; only a success reaches handleActionActive,
     * and failures are left to ErrorReportingCallBack.
     */
    public void requestActionActive(String pageId) {
        BoxApi.getInstance().queryAction(pageId, new ErrorReportingCallBack<ActionActive>() {
            @Override
            public void onSuccess(ActionActive actionActive) {
                handleActionActive(actionActive);
            }
        });
    }

    /**
     * Fragment routes pass here. Non-payment pages are tracked when they have a page code and
     * routed directly. A payment request may first take the saved bundle, then branches. A user
     * eligible for free VIP goes to FreeGetVipFragment. A paid-only user without login may force
     * entry, wait for login with the arguments saved, or have the page open directly. Otherwise
     * AppSettings.handleFragmentManager may consume the request before openPageWithTrack runs.
     */
    @Override
    public void routePage(Class<?> screenClass, Object data) {
        // A payment page may take over the bundle saved before a login prompt
        if (screenClass != null && screenClass.equals(PaymentFragment.class)) {
            data = takePendingBundle(data);
        }

        // The message namespace, type and id from the bundle feed the open-page event; absent keys
        // give empty strings, and non-Bundle data leaves all three empty.
        String ns = "", type = "", id = "";
        boolean isVipRedirect = false;
        if (data instanceof Bundle) {
            Bundle b = (Bundle) data;
            ns = b.containsKey("MESSAGE_NS") ? b.getString("MESSAGE_NS") : "";
            type = b.containsKey("MESSAGE_TYPE") ? b.getString("MESSAGE_TYPE") : "";
            id = b.containsKey("MESSAGE_ID") ? b.getString("MESSAGE_ID") : "";
            isVipRedirect = b.getBoolean("IS_VIP_ITEM", false);
        }

        if (screenClass != null && screenClass.equals(PaymentFragment.class)) {

            // Users eligible for free VIP go to the free VIP page instead
            if (AppSettings.getInstance().isFreeVipActive(this)) {
                String pageCode = ConstPage.classToPageCode(FreeGetVipFragment.class);
                TrackManager.getInstance().trackEvent(TrackType.open_page, pageCode, ns, type, id);

                // Non-Bundle data is dropped for the free VIP page.
                Bundle args = data instanceof Bundle ? (Bundle) data : null;
                super.routePage(FreeGetVipFragment.class, args);
                return;
            } else {
                if (AppSettings.getInstance().isPaidOnly() && !UserInfoManager.getInstance().isLoggedIn()) {
                    // forceEnter set to true skips the login requirement.
                    if (data instanceof Bundle && ((Bundle) data).containsKey("forceEnter") && ((Bundle) data).getBoolean("forceEnter")) {
                        openPageWithTrack(screenClass, data, ns, type, id);
                        return;
                    }

                    if (BootConfigUtil.Companion.getInstance().getBootConfig(this.getActivityContext()).getNeedLogin2Pay()) {
                        // On online_pptv_sdk the login wait applies only with a non-empty back
                        // stack; with an empty one, control drops through to the openPageWithTrack
                        // call that ends this branch.
                        if (DeviceInfo.getInstance().getChannel().equals("online_pptv_sdk")) {
                            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                                // The arguments are copied for use after login, and
                                // applyActivityState learns whether the item is a VIP item.
                                savePendingBundle(data);
                                AppSettings.getInstance().applyActivityState(this, true, isVipRedirect);
                                return;
                            }
                        } else {
                            // MainActivity with an empty back stack first routes HomeFragment
                            // before waiting for login.
                            if (this instanceof MainActivity && getSupportFragmentManager().getBackStackEntryCount() == 0) {
                                super.routePage(HomeFragment.class, data);
                            }
                            savePendingBundle(data);
                            AppSettings.getInstance().applyActivityState(this, true, isVipRedirect);
                            return;
                        }
                    } else {
                        // When login is not required to pay, the page opens, subject to the
                        // deferral and popup checks.
                        openPageWithTrack(screenClass, data, ns, type, id);
                        return;
                    }
                } else if (AppSettings.getInstance().handleFragmentManager(this, getSupportFragmentManager())) {
                    return;
                }
                openPageWithTrack(screenClass, data, ns, type, id);
                return;
            }
        }

        String pageCode = ConstPage.classToPageCode(screenClass);
        // Pages without a page code open without an event.
        if (StringUtils.isNotEmpty(pageCode)) {
            TrackManager.getInstance().trackEvent(TrackType.open_page, pageCode, ns, type, id);
        }
        super.routePage(screenClass, data);
    }

    /**
     * A copy made with the Bundle copy constructor is kept, so later puts into the caller's bundle
     * are not seen; non-Bundle data clears any saved arguments.
     */
    private void savePendingBundle(Object data) {
        if (data instanceof Bundle) {
            pendingBundle = new Bundle((Bundle) data);
        } else {
            pendingBundle = null;
        }
    }

    /**
     * Reported as the location in the app close event.
     */
    public int getLocation() {
        return playerController.getDuration();
    }

    public int getPlayState() {
        return playerController.getPlayProgress();
    }

    /**
     * Only a view with id full_back_lay triggers goBack; any other view, or null, is ignored.
     */
    public void fullBackMethod(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.full_back_lay:
                    goBack();
                    break;
            }
        }
    }

    /**
     * Pops with null; any exception is printed and not rethrown.
     */
    public void goBack() {
        try {
            popPage(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean onCustomKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Calls the parent's dispatchTouchEvent directly, bypassing this class's override and any
     * subclass's.
     */
    protected boolean superDispatchTouch(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // EventBus is unregistered only when onCreate found needsEventBus true, based on the flag
        // stored then rather than a fresh call.
        AppActivityRegistry.getInstance().unregister(this);
        if (eventBusRegistered) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * The player methods from here on forward to playerController with no checks of their own;
     * setPlayerRate calls setPitch, setPlayerMode calls seekTo and setPlayIndex calls setProgress.
     */
    public void createPlay(CreatePlayInfo playInfo) {
        playerController.createPlay(playInfo);
    }

    public boolean isPlayerReady() {
        return playerController.prepare();
    }

    public void playNext() {
        playerController.playNext();
    }

    public void pausePlayer() {
        playerController.pause();
    }

    public void resumePlayer() {
        playerController.resume();
    }

    public void releasePlayer() {
        playerController.stopPlay();
    }

    public void setPlayerVolume(float volume) {
        playerController.setMusicVolume(volume);
    }

    public void setPlayerRate(float rate) {
        playerController.setPitch(rate);
    }

    public void setPlayerMode(int mode) {
        playerController.seekTo(mode);
    }

    /**
     * A null argument falls back to the snapshot from getRestorePlay. When both are null,
     * restorePlay still gets null, then playback resumes if the manager has current music and is
     * stopped otherwise. The snapshot is cleared in every case, so it is applied once.
     */
    public void restorePlayState(RestorePlay model) {
        if (model == null)
            model = restorePlay;
        playerController.restorePlay(model);
        if (model == null) {
            if (PlayerManager.getInstance().getCurrentMusicInfo() != null)
                resumePlayer();
            else
                resetPlayState();
        }
        restorePlay = null;
    }

    /**
     * Same call as releasePlayer.
     */
    public void resetPlayState() {
        playerController.stopPlay();
    }

    public void setPlayModel(PlayModel model) {
        playerController.playFromModel(model);
    }

    public void setPlayIndex(int index) {
        playerController.setProgress(index);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The AutoSize global density is reapplied only on the main thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            AutoSizeUtils.mm2px(this, 2);
            AutoSizeCompat.autoConvertDensityOfGlobal(getResources());
        }
    }

    public Context getActivityContext() {
        return this;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stored locale is applied before super.onCreate and before the layout is inflated.
        LocaleManager.getInstance().applyLocale(this, LocaleManager.getInstance().getLocalePref());
        super.onCreate(savedInstanceState);
        binding = inflateBinding(getLayoutInflater());
        // Keeps the screen on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String channel = DeviceInfo.getInstance().getChannel();
        switch (channel) {
            case "online_zyyw_m1":
                break;
        }
        setContentView(binding.getRoot());
        // needsEventBus is read once here; the result decides both registration now and
        // unregistration in onDestroy.
        eventBusRegistered = needsEventBus();
        if (eventBusRegistered && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        AppActivityRegistry.getInstance().register(this);

        // Looked up after setContentView, since before it findViewById finds nothing.
        backLayout = findViewById(R.id.full_back_lay);
    }

    public boolean needsEventBus() {
        return false;
    }

    public void showToast(Object content) {
        // Gravity.BOTTOM is nonzero, so this goes through showTextAt; only a gravity of 0 uses
        // showBottomText.
        showMessageAt(content, Gravity.BOTTOM);
    }

    public void showMessageAt(Object content, int gravity) {
        // Nothing shows once the activity is finishing or destroyed, and exceptions from
        // ToastHelper are swallowed.
        if (isActivityDestroyed()) return;
        try {
            if (gravity == 0) {
                ToastHelper.getInstance().showBottomText(this, content);
            } else {
                ToastHelper.getInstance().showTextAt(this, gravity, content);
            }
        } catch (Exception e) {
        }
    }

    private boolean isActivityDestroyed() {
        // isDestroyed exists only from API 17, so older devices check isFinishing alone.
        return isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed());
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (needsPlayerTracking()) {
            AppSettings.getInstance().onActivityPause(this, getClass());
        }
        // onActivityPaused runs on every pause, whether or not player tracking is enabled.
        AppSettings.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        stopped = false;
        paused = false;
        if (needsPlayerTracking()) {
            AppSettings.getInstance().onActivityResume(this, getClass());
        }
        AppSettings.getInstance().onActivityResumed(this);
        AppSettings.getInstance().onActivityShown(this);

        // Replayed last, after AppSettings has been told of the resume, so a page deferred earlier
        // opens now if canShowPlayer allows it.
        resumePendingPage();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    protected boolean showRecordingBusyNotice() {
        int messageRes;
        // Recorder readiness is checked before listen recording, so at most one notice shows; true
        // tells the caller a notice was shown, false that neither is busy.
        if (RecorderManager.getInstance().isReady()) {
            messageRes = R.string.dialog_recorder_content;
        } else if (RecordListenManager.getInstance().isRecording()) {
            messageRes = R.string.dialog_recorderlinsten_content;
        } else {
            return false;
        }
        showToast(messageRes);
        return true;
    }

    @Override
    public Resources getResources() {
        // On the main thread every call reapplies the AutoSize global density before returning the
        // resources; other threads get them unchanged.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            AutoSizeCompat.autoConvertDensityOfGlobal(super.getResources());
        }
        return super.getResources();
    }

    /**
     * Null until onCreate has inflated it.
     */
    public VB getBinding() {
        return binding;
    }

    public PlayerEffect getPlayerEffect() {
        return playerController.getPlayerEffect();
    }

    public boolean isPlaying() {
        return playerController.isPlaying();
    }

    public RestorePlay getRestorePlay() {
        // Besides returning the snapshot, stores it for restorePlayState(null);
        // getCurrentPlayRestoreData below stores nothing.
        return restorePlay = playerController.saveRestorePlay();
    }

    public RestorePlay getCurrentPlayRestoreData() {
        return playerController.getCurrentPlayRestoreData();
    }

    public PlayAdvise getPlayControl() {
        return this.playerController.getPlayerState();
    }

}
