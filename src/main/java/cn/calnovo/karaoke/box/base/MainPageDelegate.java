/*
 * Provides the default, overridable behaviour of the main karaoke page: empty player and lifecycle
 * hooks, dispatch of EPG item targets to navigation calls, building of the player control bars, QR
 * code and payment requests through BoxApi, seeding of the EPG response cache from bundled assets,
 * and reading of launch data from an Intent. Subclasses change results by overriding the boolean
 * and factory methods that the other methods consult. Some state is shared between calls:
 * buildFullscreenControls sets recorderAvailable, which isControlAvailable reads.
 * parseDataFromIntent fills hwid for getHwid. pollPayResult and cancelRequest share one polling
 * subscription.
 */
package cn.calnovo.karaoke.box.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import cn.calnovo.karaoke.box.activity.base.BaseActivity;
import cn.calnovo.karaoke.box.api.ApiService;
import cn.calnovo.karaoke.box.api.ApiUrls;
import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.app.App;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.storage.CollectionCache;
import cn.calnovo.karaoke.box.device.RecorderManager;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.dialog.contenter.impl.EffectContenter;
import cn.calnovo.karaoke.box.dialog.contenter.impl.MediaEffectUniversalContenter;
import cn.calnovo.karaoke.box.dialog.contenter.impl.PaymentPopupContenter;
import cn.calnovo.karaoke.box.dialog.contenter.impl.PitchContenter;
import cn.calnovo.karaoke.box.fragment.ActorStarFrameFragment;
import cn.calnovo.karaoke.box.fragment.MusicStarFrameFragment;
import cn.calnovo.karaoke.box.fragment.PlayHistoryFrameFragment;
import cn.calnovo.karaoke.box.fragment.PlayListFrameFragment;
import cn.calnovo.karaoke.box.fragment.SongListStarFrameFragment;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.model.ImageCallBack;
import cn.calnovo.karaoke.box.model.ad.AdListener;
import cn.calnovo.karaoke.box.model.event.EventAddPlayList;
import cn.calnovo.karaoke.box.model.event.EventLittleFlag;
import cn.calnovo.karaoke.box.model.lang.PlayerControlBean;
import cn.calnovo.karaoke.box.model.net.BaseUrlBean;
import cn.calnovo.karaoke.box.model.net.BootConfigBean;
import cn.calnovo.karaoke.box.model.net.ConfigBean;
import cn.calnovo.karaoke.box.model.net.DyDialogBean;
import cn.calnovo.karaoke.box.model.net.EpgFrame;
import cn.calnovo.karaoke.box.model.net.KaraokeData;
import cn.calnovo.karaoke.box.model.net.LoginPayResult;
import cn.calnovo.karaoke.box.model.net.PayQrBean;
import cn.calnovo.karaoke.box.model.net.PaymentBean;
import cn.calnovo.karaoke.box.model.net.PaymentPopupConfigBean;
import cn.calnovo.karaoke.box.model.net.QrcodeBean;
import cn.calnovo.karaoke.box.model.net.UserBean;
import cn.calnovo.karaoke.box.navigation.AppContext;
import cn.calnovo.karaoke.box.observer.ActionObserver;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.player.advise.PlayDispatcherType;
import cn.calnovo.karaoke.box.player.advise.SingleTrack;
import cn.calnovo.karaoke.box.player.core.NormalPlayQueue;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.player.view.PlayerActiveViewBase;
import cn.calnovo.karaoke.box.receiver.HdmiReceiver;
import cn.calnovo.karaoke.box.service.MainService;
import cn.calnovo.karaoke.box.storage.MusicFileManager;
import cn.calnovo.karaoke.box.track.TrackConst;
import cn.calnovo.karaoke.box.track.TrackDot;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.utils.AmbienceManager;
import cn.calnovo.karaoke.box.utils.APPUtils;
import cn.calnovo.karaoke.box.utils.device.ForbiddenFuncRules;
import cn.calnovo.karaoke.box.utils.DeviceInfo;
import cn.calnovo.karaoke.box.utils.EventPoster;
import cn.calnovo.karaoke.box.utils.QrCodeEncoder;
import cn.calnovo.karaoke.box.utils.SwitchConfig;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import cn.calnovo.karaoke.box.utils.dongle.MicDongleManager;
import cn.calnovo.karaoke.box.utils.kotlin.BootConfigUtil;
import cn.calnovo.karaoke.box.utils.kotlin.ConfigInfoUtil;
import cn.calnovo.karaoke.box.utils.mic.MicManager;
import cn.calnovo.karaoke.box.view.PlayerWindow;
import cn.calnovo.track.TrackType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.bumptech.glide.Glide;
import com.danikula.videocache.strategy.Strategy;
import com.google.zxing.BarcodeFormat;
import com.calnovo.epg.model.EpgPage;
import com.calnovo.epg.model.target.TargetAdOpen;
import com.calnovo.epg.model.target.TargetAddPlayList;
import com.calnovo.epg.model.target.TargetApkGroup;
import com.calnovo.epg.model.target.TargetApkOpen;
import com.calnovo.epg.model.target.TargetGoodsOpen;
import com.calnovo.epg.model.target.TargetInfo;
import com.calnovo.epg.model.target.TargetPageOpen;
import com.calnovo.epg.model.target.TargetSendBroadcast;
import com.calnovo.epg.model.target.TargetUrlOpen;
import com.calnovo.epg.model.target.TargetWebOpen;
import com.calnovo.epg.view.EpgItemView;
import com.calnovo.sdk.http.model.RequestTaskWrapper;
import com.calnovo.sdk.util.ResourceUtils;
import com.calnovo.sdk.util.StreamUtils;
import com.calnovo.sdk.util.StringUtils;
import com.calnovo.sdk.util.glide.ImageCache;
import com.calnovo.ui.dialog.UniversalDialog;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.exception.ApiException;

import com.orhanobut.logger.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.jessyan.autosize.utils.AutoSizeUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import tv.danmaku.ijk.media.player.core.IjkVideoView;

public abstract class MainPageDelegate {
    /**
     * Starts as true and is read and written only through isControlsEnabled and setControlsEnabled
     * in this class.
     */
    protected boolean controlsEnabled = true;
    protected boolean interactive = true;
    protected boolean pageVisible = true;
    /**
     * Set through setPlayerView and setPlayerWindow. Either view may still be null when
     * releasePlayer runs, and releasePlayer skips a null view.
     */
    protected PlayerActiveViewBase playerView;
    protected PlayerWindow playerWindow;
    /**
     * Keyed by fragment class name, with a string resource id as the value. The LinkedHashMap
     * keeps insertion order, so getFragmentTitles returns the titles in the order they were put.
     */
    protected Map<String, Integer> fragmentTitles = new LinkedHashMap<>();
    /**
     * Set by setAllocUrl. getAllocUrl may overwrite it with a fixed address when
     * APPUtils.useFixedAllocUrl is true.
     */
    private String allocUrl;
    private String category;
    private String channelId;
    /**
     * Filled from the launch Intent only when isSecureMode is true. getHwid hides it and returns
     * an empty string outside secure mode.
     */
    private String hwid;
    /**
     * Holds the polling subscription created by pollPayResult. Each new poll replaces it.
     * cancelRequest disposes it, and so does a poll that sees status 2.
     */
    private Disposable requestSubscription;
    private String sessionId;
    /**
     * Non-null only after a registration through registerHdmiReceiver and until a successful
     * unregister. This stops a second registration of the same receiver.
     */
    private HdmiReceiver hdmiReceiver;
    private String userToken;
    private String apiKey;
    private boolean vipActive = false;
    /**
     * Refreshed at the start of buildFullscreenControls and read by isControlAvailable for the
     * recorder control. Before the first fullscreen build it is false, so any earlier menu build
     * drops the recorder entry.
     */
    private boolean recorderAvailable = false;

    public MainPageDelegate() {
        // EventBus needs at least one @Subscribe method on the class to accept the registration,
        // and eventLittleFlag provides it. From here on every instance receives EventLittleFlag
        // posts.
        EventBus.getDefault().register(this);
    }

    private void readHwidFromUri(Uri data) {
        // Runs only in secure mode. A URI without a hwid query parameter sets hwid to null,
        // because getQueryParameter returns null for an absent name.
        if (isSecureMode() && data != null) {
            hwid = data.getQueryParameter("hwid");
        }
    }

    private void readHwidFromBundle(Bundle bundle) {
        // Tries the exact key first. If that fails, it scans for a key that equals hwid once
        // surrounding whitespace is trimmed, so a key sent as " hwid " still matches. The first
        // match wins, and hwid stays unchanged when nothing matches.
        if (isSecureMode() && bundle != null) {
            if (bundle.containsKey("hwid")) {
                hwid = bundle.getString("hwid");
                return;
            } else {
                for (String key : bundle.keySet()) {
                    if (key != null && key.trim().equals("hwid")) {
                        hwid = bundle.getString(key);
                        return;
                    }
                }
            }
        }
    }

    public boolean canShowPlayer(BaseActivity baseActivity) {
        return true;
    }

    public boolean handleFragmentManager(Context context, FragmentManager fragmentManager) {
        return false;
    }

    /**
     * MAIN_ORDERED delivers on the main thread in post order and queues the event even when it is
     * posted from the main thread. The player views are therefore touched only from the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventLittleFlag(EventLittleFlag flag) {
        releasePlayer();
    }

    /**
     * Reloads the control bar and resets the window. Each one is optional, so this is safe to
     * reach before either setter has been called.
     */
    protected void releasePlayer() {
        PlayerActiveViewBase playerActiveViewBase = this.playerView;
        if (playerActiveViewBase != null) {
            playerActiveViewBase.reloadControlBar();
        }
        PlayerWindow playerWindow = this.playerWindow;
        if (playerWindow != null) {
            playerWindow.reset();
        }
    }

    public void setPlayerView(PlayerActiveViewBase playerView) {
        this.playerView = playerView;
    }

    public void setPlayerWindow(PlayerWindow playerWindow) {
        this.playerWindow = playerWindow;
    }

    /**
     * From here on, the empty methods are hooks for subclasses to react to player, page and
     * service events. The base class does nothing in them.
     */
    public void onPlaylistChanged() {
    }

    public void onVolumeChanged(int volume) {
    }

    public void onSeekChanged(int duration, int seek) {
    }

    public void onProgressChanged(int duration, int progress) {
    }

    public void onTrackSwitched(int idx) {
    }

    public void onStateChanged(int state) {
    }

    public void onDisplayChanged(int mode) {
    }

    public void onScreenChanged(int width, int height) {
    }

    public void onConfigLoaded(Context context) {
    }

    public void onContextBind(Context context) {
    }

    public void onItemChanged(Object item, int meta) {
    }

    public void onMenuOpen() {
    }

    public void showAdView(ViewGroup view, int adType, AdListener listener) {
    }

    /**
     * Sets the music volume back to 100.0f, then stops the recorder's dongle and resets the mic
     * dongle manager.
     */
    public void resetPlayerState(Context context) {
        PlayerManager.getInstance().setMusicVolume(100.0f);
        RecorderManager.getInstance().stopDongle();
        MicDongleManager.getInstance().reset();
    }

    public void onIndexChanged(int idx) {
    }

    public void onPageChanged(int curPage) {
    }

    public void onPlayerStart() {
    }

    public void onPlayerPause() {
    }

    public void onPlayerResume() {
    }

    public void onPlayerStop() {
    }

    public void onPlayerReset() {
    }

    public boolean isPlayable() {
        return true;
    }

    public void onQueueChanged() {
    }

    public void onRepeatChanged(int repeatCount) {
    }

    public void onSongStart() {
    }

    public void onSongEnd() {
    }

    public void onServerChanged(int serverIdx) {
    }

    public void onTrackEvent(TrackDot trackEvent, LinkedHashMap<TrackConst, Object> extra) {
    }

    public void onMessage(Context context, String msg) {
    }

    public void onPayloadAvailable(Context context) {
    }

    public void onAppResume(Context context) {
    }

    public void onAppExit(Context context) {
        // Unlike the nearby hooks, this one does work. A subclass that overrides it and still
        // needs the mic dongle released must call super.
        MicDongleManager.getInstance().release(context);
    }

    public void onServiceBind(Context context, Class serviceClass) {
    }

    public void onServiceUnbind(Context context, Class serviceClass) {
    }

    public void handleEpgTarget(EpgItemView view, String targetJson, BaseActivity baseActivity) {
        // Parses the item's target JSON into a TargetInfo, switches on its targetType, and then
        // parses targetData again into the class for that type before handing it to AppContext. A
        // null activity, JSON that parses to null, a missing target or an empty type all return
        // without any action. An unknown type shows a bottom toast asking for an update. For
        // example, targetType pageOpen turns targetData into a TargetPageOpen passed to
        // AppContext.openPage with the item name.
        if (baseActivity == null) {
            return;
        }
        TargetInfo targetInfo = JSON.parseObject(targetJson, TargetInfo.class);
        if (targetInfo != null && targetInfo.getTarget() != null && !StringUtils.isEmpty(targetInfo.getTarget().getTargetType())) {
            String targetType = targetInfo.getTarget().getTargetType();
            switch (targetType) {
                case "epgOpen":
                    // This case reads targetData with org.json rather than fastjson. Malformed
                    // data or a missing epgId key throws a JSONException, which is only printed,
                    // so nothing opens.
                    try {
                        org.json.JSONObject bVar = new org.json.JSONObject(targetInfo.getTarget().getTargetData());
                        AppContext.openEpg(baseActivity, bVar.getString("epgId"), targetInfo.getName());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Film and plain URL targets share the TargetUrlOpen model and the same open call.
                case "filmUrlOpen":
                case "urlOpen":
                    AppContext.openUrl(baseActivity, JSON.parseObject(targetInfo.getTarget().getTargetData(), TargetUrlOpen.class), targetInfo.getName());
                    break;
                case "adOpen":
                    AppContext.openAd(baseActivity, JSON.parseObject(targetInfo.getTarget().getTargetData(), TargetAdOpen.class), targetInfo.getName());
                    break;
                case "sendBroadcast":
                    AppContext.sendBroadcast(baseActivity, JSON.parseObject(targetInfo.getTarget().getTargetData(), TargetSendBroadcast.class));
                    break;
                case "dialogOpen":
                    AppContext.openDialog(JSON.parseObject(targetInfo.getTarget().getTargetData(), DyDialogBean.class));
                    break;
                case "apkOpen":
                    // Needs the clicked view, because openApk is given the view rather than the
                    // parsed target. The parsed TargetApkOpen is stored in the view's child
                    // dataObject when none is set yet. For randomImage flippers it is overwritten
                    // on every click. Without a view, nothing happens.
                    if (view != null) {
                        if (view.getEpgChild().dataObject == null || "randomImage".equals(view.getFlipperType())) {
                            view.getEpgChild().dataObject = JSON.parseObject(targetInfo.getTarget().getTargetData(), TargetApkOpen.class);
                        }
                        AppContext.openApk(baseActivity, view);
                    }
                    break;
                case "pageOpen":
                    AppContext.openPage(baseActivity, JSON.parseObject(targetInfo.getTarget().getTargetData(), TargetPageOpen.class), targetInfo.getName());
                    break;
                case "addPlayList":
                    // Posts the request on EventBus instead of calling AppContext, passing
                    // namespace, type, id, group type and size unchanged. It then records a button
                    // click track event.
                    TargetAddPlayList targetAddPlayList = JSON.parseObject(targetInfo.getTarget().getTargetData(), TargetAddPlayList.class);
                    EventBus.getDefault().post(new EventAddPlayList(targetAddPlayList.getNs(), targetAddPlayList.getType(), targetAddPlayList.getId(), targetAddPlayList.getGroupType(), targetAddPlayList.getSize()));
                    TrackManager.getInstance().trackEvent(TrackType.button_click, "0001", "addPlayList");
                    break;
                case "apkGroup":
                    AppContext.openApkGroup(baseActivity, JSON.parseObject(targetInfo.getTarget().getTargetData(), TargetApkGroup.class), targetInfo.getName());
                    break;
                case "webOpen":
                    AppContext.openWeb(baseActivity, JSON.parseObject(targetInfo.getTarget().getTargetData(), TargetWebOpen.class), targetInfo.getName(), Boolean.TRUE);
                    break;
                case "goodsOpen":
                    AppContext.openGoods(baseActivity, JSON.parseObject(targetInfo.getTarget().getTargetData(), TargetGoodsOpen.class), targetInfo.getName());
                    break;
                default:
                    ToastHelper.getInstance().showBottomText(baseActivity, baseActivity.getResources().getString(R.string.notice_need_update_to_use));
                    break;
            }
        }
    }

    public void handleEpgTargetInFragment(EpgItemView view, String targetJson, BaseFragment baseFragment) {
        if (baseFragment == null) {
            return;
        }
        // A null result from getBaseActivity is caught by the null check at the top of
        // handleEpgTarget.
        handleEpgTarget(view, targetJson, baseFragment.getBaseActivity());
    }

    public boolean isMusicMenuEnabled() {
        return true;
    }

    public boolean isSearchEnabled() {
        return true;
    }

    public boolean canHandleActivity(BaseActivity baseActivity) {
        return false;
    }

    public Map<String, Integer> getFragmentTitles() {
        // Fills the map lazily on the first call and returns the same mutable map afterwards, so a
        // caller that modifies it changes later results. A subclass that puts any entry before the
        // first call stops all five defaults from being added.
        if (this.fragmentTitles.isEmpty()) {
            this.fragmentTitles.put(PlayListFrameFragment.class.getName(), R.string.fragment_songchoosed_title);
            this.fragmentTitles.put(PlayHistoryFrameFragment.class.getName(), R.string.fragment_songhistory_title);
            this.fragmentTitles.put(MusicStarFrameFragment.class.getName(), R.string.fragment_songstar_title);
            this.fragmentTitles.put(ActorStarFrameFragment.class.getName(), R.string.fragment_singerstar_title);
            this.fragmentTitles.put(SongListStarFrameFragment.class.getName(), R.string.fragment_songliststar_title);
        }
        return this.fragmentTitles;
    }

    public int getTitleCount() {
        return 12;
    }

    public List<PlayerControlBean> buildFullscreenControls(Context context) {
        // Builds the fullscreen bar from four parallel resource arrays. At the same index it takes
        // the background, the selected background, the title and the selected title. Each title
        // must pass isControlAvailable. Extras from getExtraControls are then appended, and the
        // track control is moved last. recorderAvailable is refreshed first because
        // isControlAvailable reads it for the recorder entry.
        this.recorderAvailable = RecorderManager.getInstance().isRecorderSupported(context);
        ArrayList arrayList = new ArrayList();
        // getIntArray is used only to know the length. The loop reads every id through the
        // TypedArrays.
        int[] intArray = context.getResources().getIntArray(R.array.control_title_fullscreen);
        TypedArray typedArrayObtainTypedArray = context.getResources().obtainTypedArray(R.array.control_title_fullscreen);
        TypedArray typedArrayObtainTypedArray2 = context.getResources().obtainTypedArray(R.array.control_title_selected_fullscreen);
        TypedArray typedArrayObtainTypedArray3 = context.getResources().obtainTypedArray(R.array.control_bg_fullscreen);
        TypedArray typedArrayObtainTypedArray4 = context.getResources().obtainTypedArray(R.array.control_bg_selected_fullscreen);
        int iF = 0;
        // One device channel gets different handling of the effect control in the loop below.
        String strF = DeviceInfo.getInstance().getChannel();
        for (int i = 0; i < intArray.length; i++) {
            if (isControlAvailable(typedArrayObtainTypedArray.getResourceId(i, 0))) {
                PlayerControlBean playerControlBean = new PlayerControlBean(typedArrayObtainTypedArray3.getResourceId(i, 0), typedArrayObtainTypedArray4.getResourceId(i, 0), typedArrayObtainTypedArray.getResourceId(i, 0), typedArrayObtainTypedArray2.getResourceId(i, 0));
                // A control is kept as it is unless the channel is that one value and the control
                // is the effect. In that case it is retitled to the combined effect and pitch
                // entry and kept only when isEffectSupported is true.
                if (!strF.equals("online_morris_tw") || playerControlBean.getTitle() != R.string.videoplay_controllay_effect) {
                    arrayList.add(playerControlBean);
                    if (playerControlBean.getTitle() == R.string.videoplay_controllay_yc || playerControlBean.getTitle() == R.string.videoplay_controllay_bc) {
                        // iF ends as the index of the last yc or bc control added. If neither is
                        // present it stays 0.
                        iF = arrayList.size() - 1;
                    }
                } else if (isEffectSupported()) {
                    playerControlBean.setTitle(R.string.videoplay_controllay_effect_pitch);
                    arrayList.add(playerControlBean);
                    if (playerControlBean.getTitle() == R.string.videoplay_controllay_yc) {
                        iF = arrayList.size() - 1;
                    }
                }
            }
        }
        List<PlayerControlBean> extraControls = getExtraControls();
        if (extraControls != null) {
            arrayList.addAll(extraControls);
        }
        // Moves the track switch control (iF, its index in the list) to the middle of the bar
        PlayerControlBean playerControlBean2 = (PlayerControlBean) arrayList.remove(iF);
        // This runs after the extras are appended, so the middle is measured over the whole list.
        // Example: with seven controls and the track control at index 2, removing it leaves six,
        // and it is reinserted at index 3. When iF stayed 0, the first control is the one moved.
        arrayList.add(arrayList.size() / 2, playerControlBean2);
        // The TypedArrays are recycled only after every id has been read, because reading from a
        // recycled TypedArray throws.
        typedArrayObtainTypedArray.recycle();
        typedArrayObtainTypedArray2.recycle();
        typedArrayObtainTypedArray3.recycle();
        typedArrayObtainTypedArray4.recycle();
        return arrayList;
    }

    public List<PlayerControlBean> getExtraControls() {
        // Null means no extras. Both control builders append a non-null result after the filtered
        // resource controls, without passing the extras through isControlAvailable.
        return null;
    }

    public boolean isEffectSupported() {
        // Three listed device models always get false. On any other model, effects are supported
        // when either no player effect exists yet or it has an equalizer, and the
        // forbidden-function rules also allow effects.
        String str = Build.MODEL;
        switch (str) {
            case "p230":
            case "q201":
            case "Mi Note 3":
                return false;
            default:
                return (PlayerManager.getInstance().getPlayerEffect() == null || PlayerManager.getInstance().getPlayerEffect().getEqualizer() != null) && ForbiddenFuncRules.getInstance().isEffectAllowed();
        }
    }

    public boolean isLyricsEnabled() {
        return false;
    }

    public boolean isOfflineMode() {
        return false;
    }

    public boolean isSecureMode() {
        return false;
    }

    public String getHwid() {
        // Never returns null. Outside secure mode, or when no hwid was read from the launch
        // intent, the result is an empty string.
        return (!isSecureMode() || TextUtils.isEmpty(this.hwid)) ? "" : this.hwid;
    }

    public RequestTaskWrapper createRequestWrapper(String path) {
        // Reads ApiUrls.ottBaseUrl at call time, so a wrapper made after fetchMainServerUrl
        // switches servers uses the new base URL.
        RequestTaskWrapper requestTaskWrapper = new RequestTaskWrapper(path);
        requestTaskWrapper.setBaseUrl(ApiUrls.ottBaseUrl);
        return requestTaskWrapper;
    }

    public ApiService createApiService() {
        // Builds a fresh EasyHttp service against the current ottBaseUrl on every call. The
        // service is not cached here.
        return EasyHttp.custom().baseUrl(ApiUrls.ottBaseUrl).build().create(ApiService.class);
    }

    public void removeSerialNumbers() {
        // Asks the server which serial numbers to clear and deletes each one locally through
        // deleteSong. Because of observeOn, this happens on the main thread. Errors, null results
        // and empty data are ignored. The Disposable is not stored, so cancelRequest does not stop
        // this request.
        Disposable disposable = BoxApi.getInstance().getApiService().checkClear().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).unsubscribeOn(Schedulers.io()).subscribeWith(new DisposableObserver<KaraokeData>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(@NonNull Throwable throwable) {
            }

            @Override
            public void onNext(@NonNull KaraokeData karaokeData) {
                if (karaokeData == null || TextUtils.isEmpty(karaokeData.getData())) {
                    return;
                }
                // Expects data to be a JSON object string with a serialNos array. For
                // {"serialNos":["a","b"]}, deleteSong runs for a and then for b.
                JSONArray jSONArray = JSON.parseObject(karaokeData.getData()).getJSONArray("serialNos");
                for (int i = 0; i < jSONArray.size(); i++) {
                    String string = jSONArray.get(i).toString();
                    MainPageDelegate.this.deleteSong(string);
                }
            }
        });
    }

    public Disposable loadQrCode(ImageView imageView, ImageView imageView2) {
        // Returns null without making a request when isQrHidden is true, so callers must accept a
        // null Disposable. On success, the same 300 by 300 bitmap is set on both image views, but
        // only when both are non-null. Encoding failures are logged and leave the views unchanged.
        if (isQrHidden()) {
            return null;
        }
        return BoxApi.getInstance().getMusicQrcode("choosesong", new ErrorReportingCallBack<QrcodeBean>() {
            @Override
            public void onError(ApiException error) {
                super.onError(error);
            }

            @Override
            public void onSuccess(QrcodeBean qrcodeBean) {
                try {
                    if (qrcodeBean != null && !TextUtils.isEmpty(qrcodeBean.musicwxCode)) {
                        Bitmap qrBitmap = QrCodeEncoder.getInstance().encodeQrCode(qrcodeBean.musicwxCode, BarcodeFormat.QR_CODE, null, 300, 300, null);
                        if (imageView != null && imageView2 != null) {
                            imageView.setImageBitmap(qrBitmap);
                            imageView2.setImageBitmap(qrBitmap);
                        }
                    }
                } catch (Exception e) {
                    Logger.e(e.toString());
                }
            }
        });
    }

    public boolean isQrHidden() {
        return false;
    }

    public void loadQrBitmap(int width, int height, ImageCallBack callBack) {
        // Makes the same request as loadQrCode but encodes at the caller's width and height and
        // hands the bitmap to callBack. No Disposable is returned. An empty code, a null callback
        // or an error leaves the callback uncalled.
        BoxApi.getInstance().getMusicQrcode("choosesong", new ErrorReportingCallBack<QrcodeBean>() {
            @Override
            public void onError(ApiException error) {
                super.onError(error);
            }

            @Override
            public void onSuccess(QrcodeBean qrcodeBean) {
                try {
                    if (qrcodeBean == null || TextUtils.isEmpty(qrcodeBean.musicwxCode)) {
                        return;
                    }
                    Bitmap qrBitmap = QrCodeEncoder.getInstance().encodeQrCode(qrcodeBean.musicwxCode, BarcodeFormat.QR_CODE, null, width, height, null);
                    if (callBack == null) {
                        return;
                    }
                    callBack.onResult(qrBitmap);
                } catch (Exception e) {
                    Logger.e(e.toString());
                }
            }
        });
    }

    public Disposable reloadConfig(final Context context) {
        // Logs the user out on the server. Only after a successful logout does it stop the
        // ambience, clear the local user and restart user loading through startUserService. A
        // failed logout leaves local state as it was.
        return BoxApi.getInstance().logout(new ErrorReportingCallBack<String>() {
            @Override
            public void onSuccess(String data) {
                AmbienceManager.stopAmbience();
                UserInfoManager.getInstance().logout();
                MainPageDelegate.this.startUserService(context);
            }
        });
    }

    public void startUserService(Context context) {
        // Sends ACTION_GETUSER to MainService with startService. On newer Android versions the
        // platform can refuse a background service start and throw an IllegalStateException.
        Intent intent = new Intent(context, MainService.class);
        intent.setAction("ACTION_GETUSER");
        context.startService(intent);
    }

    public String getUserToken() {
        return this.userToken;
    }

    public UserBean getLatestUser() {
        // Returns the latestUser field of the stored user, or null when no user is stored.
        UserBean user = UserInfoManager.getInstance().getUser();
        if (user == null) {
            return null;
        }
        return user.latestUser;
    }

    public boolean isLoggedIn() {
        return UserInfoManager.getInstance().isLoggedIn();
    }

    public boolean isAutoPlayEnabled() {
        return false;
    }

    public String getCategory() {
        return this.category;
    }

    public void cancelRequest() {
        // Stops the payment polling started by pollPayResult. The field keeps its reference after
        // cancelling.
        EasyHttp.cancelSubscription(this.requestSubscription);
    }

    public Disposable startPaymentPolling(final BaseActivity baseActivity, PaymentPopupConfigBean.Data data, final ErrorReportingCallBack<PaymentPopupContenter.PaymentQrInfo> errorReportingCallBack) {
        // Makes a single request. It fetches a login-and-pay QR code for the product and converts
        // the result into a PaymentQrInfo. A missing data object or product id reports an
        // ApiException with code 404 straight away and returns null without a request. A reply
        // that lacks the uuid or the pay code URL is reported through onError with the same code,
        // so callers handle both cases on one failure path.
        if (data == null || TextUtils.isEmpty(data.getProductId())) {
            if (errorReportingCallBack != null) {
                errorReportingCallBack.onError(new ApiException(new Throwable("productId is empty"), 404));
            }
            return null;
        }
        return BoxApi.getInstance().getLoginPayQrcode(data.getProductId(), new ErrorReportingCallBack<LoginPayResult.LoginPayBean>() {
            @Override
            public void onSuccess(LoginPayResult.LoginPayBean data2) {
                ErrorReportingCallBack<PaymentPopupContenter.PaymentQrInfo> errorReportingCallBack2 = errorReportingCallBack;
                // With no callback, the result is dropped, but the request still runs.
                if (errorReportingCallBack2 == null) {
                    return;
                }
                if (data2 == null || TextUtils.isEmpty(data2.getUuid()) || TextUtils.isEmpty(data2.getPayCodeUrl())) {
                    errorReportingCallBack.onError(new ApiException(new Throwable("qrcode is empty"), 404));
                } else {
                    errorReportingCallBack.onSuccess(new PaymentPopupContenter.PaymentQrInfo(data2.getUuid(), data2.getPayCodeUrl(), true));
                }
            }

            @Override
            public void onError(ApiException error) {
                ErrorReportingCallBack<PaymentPopupContenter.PaymentQrInfo> errorReportingCallBack2 = errorReportingCallBack;
                if (errorReportingCallBack2 != null) {
                    errorReportingCallBack2.onError(error);
                }
            }
        });
    }

    public void updateEffectState(Context context) {
        // Starts the recorder dongle only when the device is not blacklisted, a mic dongle is
        // available and auto-connect is on. Otherwise it does nothing, and it never stops a dongle
        // that is already running.
        if (RecorderManager.getInstance().isNotBlacklistedDevice() && MicDongleManager.getInstance().isAvailable()) {
            if (MicDongleManager.getInstance().isAutoConnect()) {
                RecorderManager.getInstance().startDongle();
            }
        }
    }

    public void setVolume(IjkVideoView ijkVideoView, float leftVolume, float rightVolume) {
        ijkVideoView.setVolume(leftVolume, rightVolume);
    }

    public void selectAudio(IjkVideoView ijkVideoView, int idx) {
        // Ignored when switching to the original track is forbidden.
        if (!ForbiddenFuncRules.getInstance().isOriginalAllowed()) {
            return;
        }
        ijkVideoView.selectAudioTrack(idx);
    }

    public void selectTrack(IjkVideoView ijkVideoView, SingleTrack track) {
        // LEFT selects audio track 0 and RIGHT selects track 1. Any other SingleTrack value, like
        // the forbidden case, leaves the current track as it is.
        if (!ForbiddenFuncRules.getInstance().isOriginalAllowed()) {
            return;
        }
        switch (track) {
            case LEFT:
                ijkVideoView.selectAudioTrack(0);
                break;
            case RIGHT:
                ijkVideoView.selectAudioTrack(1);
                break;
            default:
                break;
        }
    }

    public void fetchMainServerUrl(final ErrorReportingCallBack<String> errorReportingCallBack) {
        // Subscribes to the DNS and backup sources at once and takes whichever emits first. A
        // usable main URL replaces the base URL and rebuilds the API service before the callback
        // runs. A null bean, a null main URL or an error reports null through onSuccess, never
        // through onError. If both sources complete without a value, firstElement completes empty
        // and the callback is not called.
        Observable.merge(BoxApi.getInstance().getDnsBaseUrl(), BoxApi.getInstance().getBackupBaseUrl()).firstElement().subscribe((BaseUrlBean serverBean) -> {
            String str;
            if (serverBean != null && serverBean.getMain() != null) {
                str = serverBean.getMain();
                // This is a global static, so every later request built from ottBaseUrl goes to
                // this server.
                ApiUrls.ottBaseUrl = str;
                BoxApi.getInstance().refreshApiService();
            } else {
                str = null;
            }
            errorReportingCallBack.onSuccess(str);
        }, throwable -> errorReportingCallBack.onSuccess(null));
    }

    public List<PlayerControlBean> buildMenuControls(Context context) {
        // Builds the menu list from the menu resource arrays in the same way as the fullscreen
        // bar: filtered by isControlAvailable, then followed by any extras. It has no channel
        // handling and does not move the track control. It does not refresh recorderAvailable, so
        // the recorder entry depends on an earlier buildFullscreenControls call.
        ArrayList arrayList = new ArrayList();
        int[] intArray = context.getResources().getIntArray(R.array.control_title_menu);
        TypedArray typedArrayObtainTypedArray = context.getResources().obtainTypedArray(R.array.control_title_menu);
        TypedArray typedArrayObtainTypedArray2 = context.getResources().obtainTypedArray(R.array.control_title_selected_menu);
        TypedArray typedArrayObtainTypedArray3 = context.getResources().obtainTypedArray(R.array.control_bg_menu);
        TypedArray typedArrayObtainTypedArray4 = context.getResources().obtainTypedArray(R.array.control_bg_selected_menu);
        for (int i = 0; i < intArray.length; i++) {
            if (isControlAvailable(typedArrayObtainTypedArray.getResourceId(i, 0))) {
                PlayerControlBean playerControlBean = new PlayerControlBean(typedArrayObtainTypedArray3.getResourceId(i, 0), typedArrayObtainTypedArray4.getResourceId(i, 0), typedArrayObtainTypedArray.getResourceId(i, 0), typedArrayObtainTypedArray2.getResourceId(i, 0));
                arrayList.add(playerControlBean);
                if (playerControlBean.getTitle() != R.string.videoplay_controllay_yc) {
                    playerControlBean.getTitle();
                }
            }
        }
        List<PlayerControlBean> extraControls = getExtraControls();
        if (extraControls != null) {
            arrayList.addAll(extraControls);
        }
        typedArrayObtainTypedArray.recycle();
        typedArrayObtainTypedArray2.recycle();
        typedArrayObtainTypedArray3.recycle();
        typedArrayObtainTypedArray4.recycle();
        return arrayList;
    }

    public boolean isControlAvailable(int title) {
        // Each title tied to a forbidden-function rule is dropped when that rule disallows it, and
        // the recorder also needs recorderAvailable. The score control is always dropped, and any
        // title that no rule matches is kept. For example, the next-one control is kept only when
        // cutting songs is allowed.
        if ((title == R.string.videoplay_controllay_yc || title == R.string.videoplay_controllay_bc) && !ForbiddenFuncRules.getInstance().isOriginalAllowed()) {
            return false;
        }
        if (title == R.string.videoplay_controllay_replay && !ForbiddenFuncRules.getInstance().isRepeatAllowed()) {
            return false;
        }
        if (title == R.string.videoplay_controllay_nextone && !ForbiddenFuncRules.getInstance().isCutSongAllowed()) {
            return false;
        }
        if ((title == R.string.videoplay_controllay_pause || title == R.string.videoplay_controllay_play) && !ForbiddenFuncRules.getInstance().isPauseAllowed()) {
            return false;
        }
        if (title == R.string.videoplay_controllay_pointed && !ForbiddenFuncRules.getInstance().isOrderedAllowed()) {
            return false;
        }
        if (title == R.string.videoplay_controllay_choosesong && !ForbiddenFuncRules.getInstance().isSongStationAllowed()) {
            return false;
        }
        if ((title == R.string.videoplay_controllay_recile || title == R.string.videoplay_controllay_playcicle) && !ForbiddenFuncRules.getInstance().isLoopAllowed()) {
            return false;
        }
        if (title == R.string.videoplay_controllay_recorder && (!ForbiddenFuncRules.getInstance().isRecordShareAllowed() || !this.recorderAvailable)) {
            return false;
        }
        if (title == R.string.videoplay_controllay_definition && !ForbiddenFuncRules.getInstance().isUltraHdAllowed()) {
            return false;
        }
        // The effect control is dropped only when effects are unsupported or disallowed and
        // neither a dongle mic nor an external mic is present. With either mic attached, it stays.
        if ((title == R.string.videoplay_controllay_effect && (!isEffectSupported() || !ForbiddenFuncRules.getInstance().isEffectAllowed())) && !RecorderManager.getInstance().hasDongleMic() && !RecorderManager.getInstance().hasExternalMic()) {
            return false;
        }
        return title != R.string.videoplay_controllay_score;
    }

    public void setVipActive(boolean isVip) {
        this.vipActive = isVip;
    }

    public boolean isVipActive() {
        return this.vipActive;
    }

    public boolean isPaidOnly() {
        // True only for a logged-out user while payment is switched on.
        if (UserInfoManager.getInstance().isLoggedIn() || !SwitchConfig.getInstance().isPayEnabled()) {
            return false;
        }
        return true;
    }

    public boolean isFreeVipActive(Context context) {
        // Needs a free VIP entry with status 1 and no notice popup in the boot config. The boot
        // config itself must be non-null, because its getter is called unconditionally.
        BootConfigBean bootConfigBean = BootConfigUtil.Companion.getInstance().getBootConfig(context);
        BootConfigBean.FreeVipBean freeVip = bootConfigBean.getFreeVip();
        return freeVip != null && freeVip.getStatus() == 1 && bootConfigBean.getNoticePopup() == null;
    }

    public boolean isNoticeShown(Context context) {
        return false;
    }

    public void saveEpgCache(String channelId, String json) {
        // A channel's EPG cache and EPG data are stored under separate preference keys built by
        // epgCvKey and epgDataKey. Loads return an empty string when nothing was saved.
        PreferenceStore.getInstance().putString(epgCvKey(channelId), json);
    }

    public String loadEpgCache(String channelId) {
        return PreferenceStore.getInstance().getString(epgCvKey(channelId), "");
    }

    public void removeEpgCache(String channelId) {
        // Removes only the cv entry. The entry written by saveEpgData stays.
        PreferenceStore.getInstance().remove(epgCvKey(channelId));
    }

    public void saveEpgData(String channelId, String json) {
        PreferenceStore.getInstance().putString(epgDataKey(channelId), json);
    }

    public String loadEpgData(String channelId) {
        return PreferenceStore.getInstance().getString(epgDataKey(channelId), "");
    }

    public String epgCvKey(String channelId) {
        // For channel 12 the key is 12_tab_epg_cv. A null channel gives null_tab_epg_cv through
        // string concatenation.
        return channelId + "_tab_epg_cv";
    }

    public String epgDataKey(String channelId) {
        return channelId + "_tab_epg_data";
    }

    /**
     * Picks the bundled EPG file by channel. This list matches the one in loadEpgPages, so each
     * channel seeds the cache and loads pages from the same file.
     */
    public void loadEpgAsset(Context context) {
        String strF = DeviceInfo.getInstance().getChannel();
        String str;
        switch (strF) {
            case "online_jhz_preset":
            case "online_tianpu_bdk70":
            case "online_tph6_bdh1233_preset":
            case "online_bsl_preset":
            case "online_jhz_display_preset":
            case "online_szymkj_preset":
            case "online_taoxia_official":
            case "online_zbkj_common":
            case "online_huiwei_official":
            case "online_zbkj_serial":
            case "online_yshc_preset":
            case "online_jmkrk_tpbd_preset":
            case "online_tph6_bd_preset":
            case "online_baililian_official":
            case "online_yigerui_official":
            case "online_wlds_preset":
            case "online_tph6_wld_preset":
            case "online_tianpu_mk50":
                str = "epg_loacl.json";
                break;
            default:
                str = "epg.json";
                break;
        }
        // Does nothing when a cached frame already exists, so the choice of asset matters only on
        // the first run or after the cache is cleared.
        cacheEpgFromAssets(context, str);
    }

    protected void cacheEpgFromAssets(Context context, String assetsName) {
        // Seeds the EasyHttp RxCache entry for the home/frame request with the bundled pages,
        // using BoxApi's key builder with null extra arguments. An existing entry is never
        // overwritten. A missing or unparseable asset is logged, and nothing is saved.
        String urlPath = BoxApi.getInstance().buildCacheKey("home/frame", null, null);
        Log.e("epgtest", "epgCacheKey = " + urlPath);
        boolean bContainsKey = EasyHttp.getRxCache().getCacheCore().containsKey(urlPath);
        if (bContainsKey) {
            return;
        }
        Log.e("epgtest", "没有拿到EPG缓存数据了");
        List<EpgPage> epgPageList = null;
        InputStream inputStream = null;
        try {
            // Assets are read from the epg folder. For example, the default channel reads
            // epg/epg.json.
            inputStream = context.getAssets().open("epg" + File.separator + assetsName);
            epgPageList = JSON.parseArray(StreamUtils.readString(inputStream), EpgPage.class);
        } catch (Exception e) {
            Logger.e(e.toString());
        } finally {
            StreamUtils.close(inputStream);
        }
        if (epgPageList != null) {
            // The pages are wrapped in an EpgFrame as its tabs before saving under the request
            // key.
            EpgFrame epgFrame = new EpgFrame();
            epgFrame.setTabs(epgPageList);
            EasyHttp.getRxCache().getCacheCore().save(urlPath, epgFrame);
        }
    }

    public List<EpgPage> loadEpgPages(Context context) {
        // Reads the same channel-selected asset as loadEpgAsset and returns its pages directly,
        // without touching the cache. Any read or parse failure is logged and gives null. The
        // stream is closed in every case.
        String strF = DeviceInfo.getInstance().getChannel();
        String str;
        switch (strF) {
            case "online_jhz_preset":
            case "online_tianpu_bdk70":
            case "online_tph6_bdh1233_preset":
            case "online_bsl_preset":
            case "online_jhz_display_preset":
            case "online_szymkj_preset":
            case "online_taoxia_official":
            case "online_zbkj_common":
            case "online_huiwei_official":
            case "online_zbkj_serial":
            case "online_yshc_preset":
            case "online_jmkrk_tpbd_preset":
            case "online_tph6_bd_preset":
            case "online_baililian_official":
            case "online_yigerui_official":
            case "online_wlds_preset":
            case "online_tph6_wld_preset":
            case "online_tianpu_mk50":
                str = "epg_loacl.json";
                break;
            default:
                str = "epg.json";
                break;
        }
        InputStream inputStream = null;
        List<EpgPage> epgPageList = null;
        try {
            try {
                inputStream = context.getAssets().open("epg" + File.separator + str);
                epgPageList = JSON.parseArray(StreamUtils.readString(inputStream), EpgPage.class);
            } catch (Exception e) {
                Logger.e(e.toString());
            }
            return epgPageList;
        } finally {
            StreamUtils.close(inputStream);
        }
    }

    public Observable<KaraokeData> fetchKaraokeData(String channelId) {
        // Returns a cold Observable, so nothing is sent until it is subscribed. The h265 flag
        // comes from the stored config and is false when there is no config. The last argument is
        // true only when the player dispatches in LOOP mode.
        ConfigBean config = ConfigInfoUtil.Companion.getInstance().getConfig(null);
        boolean z = config != null ? config.h265 : false;
        return BoxApi.getInstance().getApiService().requestMusicUrl(channelId, z, PlayerManager.getInstance().getDispatcherType() == PlayDispatcherType.LOOP);
    }

    public boolean isInteractive() {
        return this.interactive;
    }

    public void setInteractive(boolean z) {
        this.interactive = z;
    }

    public void setPageVisible(boolean z) {
        this.pageVisible = z;
    }

    public String getChannelId() {
        return this.channelId;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public boolean isControlsEnabled() {
        return this.controlsEnabled;
    }

    public void setControlsEnabled(boolean z) {
        this.controlsEnabled = z;
    }

    public boolean shouldShowLogin() {
        // True when the login check is on and the current user is not a VIP. Subclasses can turn
        // the check off through isLoginCheckEnabled.
        if (!isLoginCheckEnabled() || UserInfoManager.getInstance().isVip()) {
            return false;
        }
        return true;
    }

    public boolean isLoginCheckEnabled() {
        return true;
    }

    public int getSampleRate() {
        // Default audio output format of 48000 Hz and two channels. Subclasses can override either
        // value.
        return 48000;
    }

    public int getChannelCount() {
        return 2;
    }

    public int getDefaultPlayMode() {
        return 1;
    }

    public int getDefaultIndex() {
        return -1;
    }

    // Polls the payment state every 30 seconds for at most 30 minutes
    public void pollPayResult(String str, final ErrorReportingCallBack<String> errorReportingCallBack) {
        // Cancels any earlier poll first, so only one polling subscription lives in
        // requestSubscription.
        EasyHttp.cancelSubscription(this.requestSubscription);
        // The first check fires 30 seconds after the call, not immediately, and takeUntil ends the
        // ticks when the timer fires, which gives about 60 checks. flatMap does not wait for
        // earlier replies, so a slow request can overlap the next tick.
        this.requestSubscription = Observable.interval(30L, 30L, TimeUnit.SECONDS).takeUntil(Observable.timer(30L, TimeUnit.MINUTES)).flatMap(new Function<Long, ObservableSource<KaraokeData>>() {
            @Override
            public ObservableSource<KaraokeData> apply(Long t) throws Exception {
                return BoxApi.getInstance().getKaraokeData(str, "mix");
            }
        }).subscribeWith(new ActionObserver<KaraokeData>() {
            @Override
            public void onNext(@NonNull KaraokeData data) {
                super.onNext(data);
                String str2 = data.getData();
                ErrorReportingCallBack<String> errorCallBack;
                // Status 1 refreshes the user and reports 1, but polling continues. Status 2 stops
                // polling, refreshes the user, shows the payment success toast and reports 2.
                // Status 0 is only reported. Any other value, null included, is ignored.
                if ("1".equals(str2)) {
                    MainPageDelegate.this.startUserService(App.getAppContext());
                    errorCallBack = errorReportingCallBack;
                    if (errorCallBack == null) {
                        return;
                    }
                    errorCallBack.onSuccess("1");
                    return;
                }
                if ("2".equals(str2)) {
                    // Cancels before notifying, so no later tick can report again after a 2.
                    EasyHttp.cancelSubscription(MainPageDelegate.this.requestSubscription);
                    MainPageDelegate.this.startUserService(App.getAppContext());
                    EventPoster.showToastResId(R.string.activity_payment_suc);
                    errorCallBack = errorReportingCallBack;
                    if (errorCallBack == null) {
                        return;
                    }
                    errorCallBack.onSuccess("2");
                    return;
                }
                if ("0".equals(str2) && errorReportingCallBack != null) {
                    errorReportingCallBack.onSuccess("0");
                }
            }
        });
    }

    public void requestPayQr(String url, ErrorReportingCallBack<PayQrBean> callBack) {
        BoxApi.getInstance().getPayQrcode(url, callBack);
    }

    public void requestPayment(String url, ErrorReportingCallBack<PaymentBean> callBack) {
        BoxApi.getInstance().getProductListByScene(url, callBack);
    }

    public void loadAdvertisement(int position) {
    }

    public boolean isPlayingLocal() {
        return false;
    }

    public boolean isLocalAudio() {
        return SwitchConfig.getInstance().isLocalAudioEnabled();
    }

    public void applyActivityState(BaseActivity baseActivity, boolean working, boolean paused) {
        // Forwards both flags unchanged to the activity's pay dialog.
        baseActivity.showPayDialog(working, paused);
    }

    public void clearAudioEngine(Context context) {
        // Clearing and releasing both run the same MicManager teardown.
        MicManager.getInstance().destroy3();
    }

    public void releaseAudioEngine(Context context) {
        MicManager.getInstance().destroy3();
    }

    public String parseDataFromIntent(Intent intent) {
        // Two hosts under a custom scheme are accepted. For either one, hwid is read from the URI
        // and the data query parameter is returned, or null when it is absent. Any other intent
        // falls back to its extras: hwid is read from the bundle and the data extra is returned.
        // An intent that matches neither and has no extras gives null.
        Uri data = intent.getData();
        if (data != null && "vendorapp".equals(intent.getScheme()) && "karaoke.vendor.example".equals(data.getHost())) {
            readHwidFromUri(data);
            for (String str : data.getQueryParameterNames()) {
                if ("data".equals(str)) {
                    return data.getQueryParameter(str);
                }
            }
            return null;
        }
        if (data != null && "vendorapp".equals(intent.getScheme()) && "category.karaoke.vendor.example".equals(data.getHost())) {
            readHwidFromUri(data);
            for (String str2 : data.getQueryParameterNames()) {
                if ("data".equals(str2)) {
                    return data.getQueryParameter(str2);
                }
            }
            return null;
        }
        // A URI intent whose scheme or host does not match also falls through to the extras here.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            readHwidFromBundle(extras);
            if (extras.containsKey("data")) {
                // A data extra that is not a String makes getString return null.
                return extras.getString("data");
            }
            return null;
        }
        return null;
    }

    public void stopActivity(BaseActivity baseActivity) {
        // The base version only shows the activity's login dialog.
        baseActivity.showLoginDialog();
    }

    public void registerHdmiReceiver(Context context) {
        // Does nothing unless isHdmiEnabled is overridden to return true. The null check makes
        // repeated calls register one receiver only. unregisterHdmiReceiver clears the field, so
        // the receiver can be registered again later.
        if (!isHdmiEnabled()) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.HDMI_PLUGGED");
        if (this.hdmiReceiver == null) {
            this.hdmiReceiver = new HdmiReceiver();
            context.registerReceiver(this.hdmiReceiver, intentFilter);
        }
    }

    public void unregisterHdmiReceiver(Context context) {
        HdmiReceiver receiver = this.hdmiReceiver;
        if (receiver != null) {
            // The field is cleared only when unregistering succeeds. If it fails, for example
            // because the receiver was never registered with this context, the exception is
            // printed and the field keeps its value.
            try {
                context.unregisterReceiver(receiver);
                this.hdmiReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isHdmiEnabled() {
        return false;
    }

    // 1296000000 ms is 15 days
    public boolean isRecentlyPaid(long currentTime, long expiryTime, int type) {
        // True only for type 1 when the current time is past expiryTime by more than zero and less
        // than the window. Example: currentTime 2000000000 and expiryTime 1000000000 give
        // 1000000000, which is inside the window, so the result is true. Equal times give 0 and
        // false.
        long j = currentTime - expiryTime;
        if (j <= 0 || j >= 1296000000 || type != 1) {
            return false;
        }
        return true;
    }

    public void clearDownloads() {
        MicDongleManager.getInstance().clearProtocol();
    }

    public void onActivityAttach(Activity activity) {
    }

    public void onActivityCreate(BaseActivity baseActivity) {
    }

    public void onBackPressed() {
    }

    public boolean isPlayerEnabled() {
        return true;
    }

    public String getPortalBaseUrl() {
        return "http://portal-resource.vendor.example/";
    }

    public void setAllocUrl(String allocUrl) {
        this.allocUrl = allocUrl;
    }

    public String getAllocUrl() {
        // When the fixed-address switch is on, the field is overwritten. A value from setAllocUrl
        // is then lost, even if the switch later turns off.
        if (APPUtils.useFixedAllocUrl()) {
            allocUrl = "http://alloc.push.vendor.example/alloc/get";
        }
        return allocUrl;
    }

    public void deleteSong(String songId) {
        // Removes the song from the play queue, then from the collection records, then from the
        // downloaded files, all keyed by the same id. removeSerialNumbers calls this for each id
        // it gets from the server.
        NormalPlayQueue.getInstance().remove(songId);
        CollectionCache.removeRecord(songId);
        MusicFileManager.getInstance().deleteMusic(songId);
    }

    public void showEffectDialog(BaseActivity baseActivity) {
        // Opens the same media effect dialog as the non-recorder branch of the effect control in
        // handleControlClick.
        new UniversalDialog.Builder(baseActivity.getSupportFragmentManager())
                .setContenter(new MediaEffectUniversalContenter())
                .setPadding(AutoSizeUtils.mm2px(baseActivity, 20.0f))
                .setWidth(-2).build().showDialog();
    }

    public String getDeviceSerial(Context context) {
        return null;
    }

    public String identity(String str) {
        return str;
    }

    public Strategy getCacheStrategy() {
        return Strategy.WithOut;
    }

    public void cacheRawImages(Context context) {
        // First deletes every file in Glide's photo cache directory shorter than 5 bytes. If
        // listing fails, listFiles returns null and the resulting exception is caught. Then, for
        // each public static final field of the app's R.raw class, it stores that raw resource in
        // ImageCache. A failure on one field is logged and the loop moves on.
        try {
            File[] fileArrListFiles = Glide.getPhotoCacheDir(context).listFiles();
            for (File file : fileArrListFiles) {
                if (file.length() < 5) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (Field field : cn.calnovo.karaoke.box.R.raw.class.getFields()) {
            try {
                int modifiers = field.getModifiers();
                if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
                    // Example: a raw resource named banner is stored under preEpgBaseUrl followed
                    // by banner.png. The id is looked up again by name through ResourceUtils
                    // rather than taken from the field value.
                    ImageCache.getInstance().put(context.getApplicationContext(), ApiUrls.preEpgBaseUrl + field.getName() + ".png", context.getResources().openRawResource(ResourceUtils.getIdentifier(context.getApplicationContext(), context.getApplicationContext().getPackageName(), field.getName(), "raw")));
                }
            } catch (Exception e2) {
                Logger.i("IMAGE_CACHE_FLAG:" + e2.toString());
            }
        }
    }

    public boolean handleControlClick(Context context, int title, StringBuffer replayChecked) {
        // Handles the two effect control titles and returns true only when the effect dialog is
        // shown. Every other title, the pitch path and any failure return false. Exceptions are
        // logged and also give false, for example when the cast to BaseActivity fails in the pitch
        // branch.
        try {
            switch (title) {
                case R.string.videoplay_controllay_effect:
                    if (context instanceof BaseActivity) {
                        // Picks the recorder-based EffectContenter only when recording is
                        // supported and an external or dongle mic is present. Otherwise it opens
                        // the media-only effect dialog.
                        UniversalDialog dialogBuild = RecorderManager.getInstance().isRecorderSupported(context) && (RecorderManager.getInstance().hasExternalMic() || RecorderManager.getInstance().hasDongleMic())
                                ? new UniversalDialog.Builder(((BaseActivity) context).getSupportFragmentManager()).setContenter(new EffectContenter()).setWidth(AutoSizeUtils.mm2px(context, 1100.0f)).clearPadding().build()
                                : new UniversalDialog.Builder(((BaseActivity) context).getSupportFragmentManager()).setContenter(new MediaEffectUniversalContenter())
                                        .setPadding(AutoSizeUtils.mm2px(context, 20.0f)).setWidth(-2).build();
                        dialogBuild.showDialog();
                        // replayChecked works as an out-parameter. The text true is appended so
                        // the caller can tell that the dialog opened.
                        if (replayChecked != null) {
                            replayChecked.append("true");
                        }
                        return true;
                    }
                    return false;
                case R.string.videoplay_controllay_effect_pitch:
                    int playerType = APPUtils.getPlayerType(context);
                    // Pitch needs player type 2 or 3, or an SDK level of at least 23. Otherwise a
                    // notice toast is shown and no dialog opens.
                    if (playerType != 2 && playerType != 3 && Build.VERSION.SDK_INT < 23) {
                        ToastHelper.getInstance().showBottomText(context, R.string.dialog_decode_set_notice_change);
                        return false;
                    }
                    new UniversalDialog.Builder(((BaseActivity) context).getSupportFragmentManager()).
                            setPadding(0).setGravityMargins(21, 0, AutoSizeUtils.mm2px(context, 70.0f)).setWidth(-2).
                            setContenter(new PitchContenter()).
                            build().showDialog();
                    // Returns false even after the pitch dialog opens, unlike the effect branch.
                    return false;
                default:
                    return false;
            }
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return false;
    }
}
