package cn.calnovo.karaoke.box.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.calnovo.sdk.push.MPushAgent;

import cn.calnovo.karaoke.box.activity.base.BaseActivity;
import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.model.ImageCallBack;
import cn.calnovo.karaoke.box.model.net.UserBean;
import cn.calnovo.karaoke.box.utils.UserInfoManager;

/**
 * The app's settings and channel behaviour: MainPageDelegate's defaults plus the switches the
 * start-up sets (local songs, push, the deep link's back behaviour). Hooks without a default job
 * stay empty, as in MainPageDelegate, for a channel to fill.
 */
public class AppSettings extends MainPageDelegate {
    private static volatile AppSettings instance;
    private boolean supportLocal;
    private boolean mpushEnabled;
    private boolean backCalnovoHome;
    private boolean backCalnovoNotice;

    public static AppSettings getInstance() {
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    instance = new AppSettings();
                }
            }
        }
        return instance;
    }

    // ---- start-up (splash) ----

    public void initBaseConfig(Context context) {
    }

    public void initDeviceConfig(Context context) {
    }

    public void initOnStart(Context context) {
    }

    public void onPrivacyAgreed(Context context) {
    }

    /**
     * The boot config allows songs stored on the device; song lists then mark the downloaded ones.
     */
    public void setSupportLocal(boolean supportLocal) {
        this.supportLocal = supportLocal;
    }

    public boolean isShowLocalTag() {
        return supportLocal;
    }

    /**
     * Boot config comes from the server once the device is registered.
     */
    public boolean isRemoteBootConfigEnabled() {
        return true;
    }

    /**
     * The push switch and address come from the server's sysconfig.
     */
    public boolean isRemoteAllocConfigEnabled() {
        return true;
    }

    /**
     * Push is off unless the server turns it on.
     */
    public boolean isLocalMpushEnabled() {
        return false;
    }

    public boolean isDefaultMpushEnabled() {
        return false;
    }

    /**
     * The server's push switch; the push address goes to setAllocUrl.
     */
    public void setMpushEnabled(boolean mpushEnabled) {
        this.mpushEnabled = mpushEnabled;
    }

    /**
     * Set from a deep link: back at the root returns to the home page instead of leaving.
     */
    public void setBackCalnovoHome(boolean backCalnovoHome) {
        this.backCalnovoHome = backCalnovoHome;
    }

    public boolean isBackHomeOnExit() {
        return backCalnovoHome;
    }

    /**
     * Set from a deep link: leaving asks first.
     */
    public void setBackCalnovoNotice(boolean backCalnovoNotice) {
        this.backCalnovoNotice = backCalnovoNotice;
    }

    public boolean isExitDialogEnabled() {
        return backCalnovoNotice;
    }

    // ---- activity hooks (BaseActivity) ----

    public void onActivityPause(Activity activity, Class<?> activityClass) {
    }

    public void onActivityResume(Activity activity, Class<?> activityClass) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityShown(Activity activity) {
    }

    public void onFragmentShown(Activity activity, Class<?> fragmentClass) {
    }

    public void onFragmentHidden(Activity activity, Class<?> fragmentClass) {
    }

    /**
     * No pay information is handed in by a channel, so the plain login dialog shows.
     */
    public Object getPayInfo() {
        return null;
    }

    // ---- channel account (profile upload, restrictions) ----

    public String getNickname() {
        return null;
    }

    public String getPhoneNumber() {
        return null;
    }

    public String getMail() {
        return null;
    }

    public String getPortrait() {
        return null;
    }

    public String getPresetWifiMac(Context context) {
        return null;
    }

    public boolean isRestrictedMode() {
        return false;
    }

    public void onUserChanged() {
    }

    /**
     * Tracking's exit hook; the exit itself releases through onAppExit(Context).
     */
    public void onAppExit() {
    }

    /**
     * Settings reload after the USB permission answer.
     */
    public void refresh() {
    }

    /**
     * Applies the channel configuration (ConfigUtil) once the home page is shown; no channel of
     * this build has one.
     */
    public void apply() {
    }

    public void startPush(Context context) {
    }

    public void enablePush(Activity activity) {
        MPushAgent.getInstance(activity).startPush();
    }

    public void disablePush(Activity activity) {
        MPushAgent.getInstance(activity).shutdown();
    }

    /**
     * Songs can be kept on the device.
     */
    public boolean isDownloadEnabled() {
        return true;
    }

    /**
     * A second (HDMI) screen may mirror the player.
     */
    public boolean isDualScreenEnabled() {
        return true;
    }

    // ---- main screen (MainActivity) ----

    /**
     * Loop (carousel) songs stop after two rounds for everyone; no channel plays them free.
     */
    public boolean isLoopFree() {
        return false;
    }

    /**
     * VIP is opened by payment, not by an activation code.
     */
    public boolean isCodeActivation() {
        return false;
    }

    public String getActivationCode() {
        return null;
    }

    /**
     * A VIP tile chosen by a logged-in non-VIP opens payment directly rather than toasting.
     */
    public boolean isVipToastEnabled() {
        return false;
    }

    /**
     * Hook after the user is fetched (home page): a payment asked for before the login prompt
     * opens now.
     */
    public void onTryPay(Activity activity) {
        if (activity instanceof BaseActivity && ((BaseActivity) activity).hasPendingPayment()) {
            ((BaseActivity) activity).openPendingPayment();
        }
    }

    public void onPlayerShrunk() {
    }

    public void onFullscreenExit() {
    }

    public void onNetworkAvailable(Activity activity) {
    }

    /**
     * Opens the system screen that lets the app draw over other apps.
     */
    public void requestOverlayPermission(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    // ---- server access, user ----

    /**
     * The server API the web pages' bridge calls.
     */
    public static BoxApi getApi() {
        return BoxApi.getInstance();
    }

    /**
     * The logged-in user's id, or null without a user.
     */
    public String getUserId() {
        UserBean user = UserInfoManager.getInstance().getUser();
        return user == null ? null : user.uuid;
    }

    // ---- pages (channel switches: off) ----

    /**
     * No lock over the song lists, so the lock text never takes focus.
     */
    public boolean isLockEnabled() {
        return false;
    }

    public boolean isLockTextEnabled() {
        return false;
    }

    /**
     * Song lists show no channel cover; nothing is loaded.
     */
    public boolean isCoverEnabled() {
        return false;
    }

    public void loadCoverImage(int width, int height, ImageCallBack callBack) {
    }

    /**
     * QR codes are drawn without a logo.
     */
    public boolean isQrLogoEnabled() {
        return false;
    }

    public boolean isSearchPanelHidden() {
        return false;
    }

    /**
     * The page's back layout follows no channel player.
     */
    public boolean isPlayerActive() {
        return false;
    }

    public void syncState(BaseActivity activity) {
    }

    // ---- player ----

    /**
     * Songs play from their address, not through a local caching proxy.
     */
    public boolean isUseProxy() {
        return false;
    }

    public boolean isResumeInterceptEnabled() {
        return false;
    }

    /**
     * The recording dialogs show their stop button.
     */
    public boolean isStopButtonEnabled() {
        return true;
    }

    /**
     * The settings page opens the effect settings.
     */
    public boolean blockEffectSettings(FragmentActivity activity) {
        return false;
    }

    /**
     * Ads are not shown, so there is none to hide.
     */
    public void hideAd() {
    }

    // ---- microphone and dongle hooks (MicManager, DongleScanner) ----

    /**
     * The microphone starts only with its dongle, and not in restore mode.
     */
    public boolean isMicRestoreMode() {
        return false;
    }

    public boolean isMicWithoutDongleAllowed() {
        return false;
    }

    public void onServiceConnected() {
    }

    public void onServiceError() {
    }

    public void onStart() {
    }

    public void onMicMount() {
    }

    public void onMicUnMount() {
    }

    public void onHidKey(int key, int action) {
    }

    public void onMicOn() {
    }

    public void onMicOff() {
    }

    public void onEffectData(Object data, int length) {
    }

    public void onMicVolume(int channel, int volume) {
    }

    public void onMicShake(int level) {
    }

    public void parseOutGain(int gain) {
    }

    public void onMicPower(int channel, int power) {
    }

    public void onMicOpenNum(int count) {
    }

    public void onMicTipsVoiceEnd() {
    }

    public void onVoicePress(int state) {
    }

    public void onToKSong(int state) {
    }

    public void onKAgain(int state) {
    }

    public void onKSwitch(int state) {
    }

    public void onKOriAcc(int state) {
    }
}
