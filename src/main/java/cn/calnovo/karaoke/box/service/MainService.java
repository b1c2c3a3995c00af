/*
 * Runs a started Android service that carries out the device's network jobs, one per start intent,
 * picked by the intent's action string. The jobs are device registration, config and boot-config
 * fetches, user-info sync, cache cleanup and a network check that keeps rescheduling itself.
 * Registration polls the server. Its first success stores the device identity and starts the
 * config fetch, the user-info sync, the dongle scan, the CDN push request and push setup. Results
 * go out as EventBus posts carrying numeric state codes, so listeners follow progress without
 * binding. Most requests keep a Disposable field, which the next request of the same kind cancels
 * and onDestroy cancels too.
 */
package cn.calnovo.karaoke.box.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.api.ApiUrls;
import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.app.App;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.storage.CollectionCache;
import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.downloader.FileDownloader;
import cn.calnovo.karaoke.box.miniprogram.MqttPusher;
import cn.calnovo.karaoke.box.model.dao.TableMusicCollection;
import cn.calnovo.karaoke.box.model.event.EventConfig;
import cn.calnovo.karaoke.box.model.event.EventDeviceRegistered;
import cn.calnovo.karaoke.box.model.event.EventKeyFunction;
import cn.calnovo.karaoke.box.model.event.EventNetwork;
import cn.calnovo.karaoke.box.model.event.EventStateChange;
import cn.calnovo.karaoke.box.model.event.EventUserInfo;
import cn.calnovo.karaoke.box.model.net.BootConfigBean;
import cn.calnovo.karaoke.box.model.net.ConfigBean;
import cn.calnovo.karaoke.box.model.net.ConfigCDNPushBean;
import cn.calnovo.karaoke.box.model.net.RegisterResponse;
import cn.calnovo.karaoke.box.model.net.UserBean;
import cn.calnovo.karaoke.box.model.net.post.PostMusicCollect;
import cn.calnovo.karaoke.box.receiver.InstallStateReceiver;
import cn.calnovo.karaoke.box.receiver.SystemRecevier;
import cn.calnovo.karaoke.box.storage.MusicFileManager;
import cn.calnovo.karaoke.box.track.SpeedTrackUtil;
import cn.calnovo.karaoke.box.utils.APPUtils;
import cn.calnovo.karaoke.box.utils.CacheCleaner;
import cn.calnovo.karaoke.box.utils.DeviceInfo;
import cn.calnovo.karaoke.box.utils.NumberLimitManager;
import cn.calnovo.karaoke.box.utils.TimeUtils;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import cn.calnovo.karaoke.box.utils.dongle.DongleScanner;
import cn.calnovo.karaoke.box.utils.kotlin.BootConfigUtil;
import cn.calnovo.karaoke.box.utils.kotlin.ConfigInfoUtil;

import com.alibaba.fastjson.JSON;
import com.calnovo.sdk.util.DigestUtils;
import com.calnovo.sdk.util.NetworkUtil;
import com.calnovo.sdk.util.SpUtil;
import com.calnovo.sdk.util.StorageUtil2;
import com.calnovo.sdk.util.SystemUtil;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.cache.model.CacheResult;
import com.zhouyou.http.exception.ApiException;
import com.zhouyou.http.subsciber.BaseSubscriber;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * 定义一个后台服务，用来执行一些联网任务
 */
public class MainService extends Service {

    /**
     * Binding is refused, so callers reach this service only through startService intents handled
     * in onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final int serviceCode = 23021;
    /**
     * Handles of in-flight requests. Each fetch method cancels its own handle before starting a
     * new request, so only one request of each kind is outstanding, and onDestroy cancels all
     * five.
     */
    private Disposable registerDisposable;
    private Disposable userInfoDisposable;
    private Disposable collectionDisposable;
    private Disposable bootConfigDisposable;
    private Disposable configDisposable;
    /** 定时检查网络情况 */
    private Disposable networkCheckDisposable;
    /**
     * Receives time-tick, system-dialog, screen and power broadcasts; it is registered in onCreate
     * and unregistered in onDestroy.
     */
    private SystemRecevier receiver;
    /**
     * Receives package add, replace, remove, change and install broadcasts through the second
     * filter built in registerTimeReceiver.
     */
    private InstallStateReceiver installReceiver;

    /**
     * Last network snapshot. It is null until the first updateNetworkState call, and
     * updateNetworkState compares it with fresh data to decide whether to publish an EventNetwork;
     * refreshDynamicUrl also sends it out.
     */
    private NetworkInfoExt networkInfo;

    /**
     * Pairs the platform NetworkInfo, which is null when no network is active, with the
     * availability flag from NetworkUtil; the pair is handed to App and carried inside
     * EventNetwork.
     */
    public static class NetworkInfoExt implements Serializable {
        private NetworkInfo info;
        private boolean available;
        public NetworkInfoExt(NetworkInfo info, boolean available) {
            this.info = info;
            this.available = available;
        }

        public NetworkInfo getInfo() {
            return info;
        }

        public boolean isAvailable() {
            return available;
        }

        /**
         * The checks run in order. A different availability flag counts as a change whatever the
         * infos hold. Two null infos count as unchanged, and exactly one null info counts as
         * changed. For example, going from Wi-Fi to no active network gives info non-null and
         * other null, so the result is true.
         */
        public boolean isChanged(NetworkInfo other, boolean availableOther) {
            if (available != availableOther) {
                return true;
            }
            if (other == null && info == null) {
                return false;
            }
            if (other == null && info != null) {
                return true;
            }
            if (other != null && info == null) {
                return true;
            }
            // Two non-null infos match only when extra info, type, type name, subtype and subtype
            // name are all equal, with TextUtils.equals treating two null strings as equal. No
            // other NetworkInfo field is compared.
            return !(TextUtils.equals(info.getExtraInfo(), other.getExtraInfo())
                    && info.getType() == other.getType()
                    && TextUtils.equals(info.getTypeName(), other.getTypeName())
                    && info.getSubtype() == other.getSubtype()
                    && TextUtils.equals(info.getSubtypeName(), other.getSubtypeName()));
        }

        @Override
        public String toString() {
            return "NetworkInfoExt{" +
                    "info=" + info +
                    ", available=" + available +
                    '}';
        }
    }

    /**
     * Receivers are registered once per service instance, while onStartCommand may run many times
     * without registering them again.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        registerTimeReceiver();
    }

    /**
     * Two filters are needed. Once a filter lists a data scheme it matches only intents that carry
     * data, so the time, screen and power broadcasts, which carry no data, would stop matching if
     * they shared the package filter.
     */
    private void registerTimeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        receiver = new SystemRecevier();
        registerReceiver(receiver, filter);
        // Package broadcasts reach a receiver declared only in the manifest no more (API 26+).
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        // Package broadcasts carry a package: URI. A filter without this scheme matches only
        // intents that have no data, so it would never see them.
        packageFilter.addDataScheme("package");
        installReceiver = new InstallStateReceiver();
        registerReceiver(installReceiver, packageFilter);
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver and cancels the pending network check and requests so no timer
        // or callback calls back into a destroyed service.
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (installReceiver != null) {
            unregisterReceiver(installReceiver);
        }
        disposeNetworkCheck();
        EasyHttp.cancelSubscription(registerDisposable);
        EasyHttp.cancelSubscription(userInfoDisposable);
        EasyHttp.cancelSubscription(collectionDisposable);
        EasyHttp.cancelSubscription(bootConfigDisposable);
        EasyHttp.cancelSubscription(configDisposable);
    }

    /**
     * Dispatches on the intent action. A null intent, a null action or an unknown action does
     * nothing. Any exception thrown by a handler is logged and swallowed so one bad command cannot
     * crash the service. Every path returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        try {
            String action = intent.getAction();
            if (action == null) return START_NOT_STICKY;

            switch (action) {
                case "ACTION_GETUSER"://获取用户信息
                    // A device that is not logged in fetches user info directly. A logged-in
                    // device first uploads its stored profile, and uploadUserProfile then fetches
                    // user info however the upload ends. The "extra" string becomes the type tag
                    // echoed in every EventUserInfo.
                    if (!AppSettings.getInstance().isLoggedIn()) {
                        fetchUserInfo(intent.getStringExtra("extra"));
                    } else {
                        uploadUserProfile(intent.getStringExtra("extra"));
                    }
                    break;
                case "ACTION_REGISTER_DEVICE":
                    //注册设备信息
                    registerDevice();
                    break;
                case "ACTION_GET_CONFIGER"://获取配置
                    // If the type extra is missing the type is null, and fetchConfig still echoes
                    // that null in its EventConfig posts; the silence flag defaults to true.
                    fetchConfig(intent.getStringExtra("ACTION_GET_CONFIGER_TYPE"),
                            intent.getBooleanExtra("ACTION_UPDATE_SILENCE", true));
                    break;
                case "ACTION_GET_BOOT_CONFIG":
                    fetchBootConfig();
                    break;
                case "ACTION_CHECK_NETWORK":
                    // A delay of 0 makes the first check fire at once. After that,
                    // updateNetworkState keeps rescheduling the check.
                    scheduleNetworkCheck(0);
                    break;
                case "ACTION_NETWORK_NONE":
                    // updateNetworkState measures availability itself and schedules a new check,
                    // so this case restarts the timer (180 s or 60 s) rather than leaving it
                    // stopped.
                    disposeNetworkCheck();
                    updateNetworkState(false);
                    break;
                case "ACTION_CHECK_NETWORK_CANCEL":
                    // Only this action and onDestroy leave no check pending.
                    disposeNetworkCheck();
                    break;
                case "ACTION_CHECK_CACHE":
                    //检查本地缓存
                    CacheCleaner.scheduleCleanup(this);
                    break;
                case "ACTION_GETALIOSS_TOKEN":
                    break;
            }
        } catch (Exception e) {
            Logger.d(e.toString());
        }
        return START_NOT_STICKY;
    }

    /**
     * Sends a blocking HTTP GET, using the same timeout for connect and for read. Any 2xx response
     * counts as reachable. It is called from the network-check timer, so it runs on a background
     * scheduler thread, not the main thread.
     */
    private boolean checkUrlReachable(String url, int timeout) {
        //检测地址改用http访问
        if (url.contains("deviceNet/blank")) {
            // String.replace swaps every occurrence, so a probe URL starting with https is
            // requested as http.
            url = url.replace("https", "http");
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url)
                    .openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            int response = connection.getResponseCode();
            // For example, 200 or 204 gives true, while 404 or 500 gives false.
            return response >= 200 && response < 300;
        } catch (Exception e) {
            //网络可用且系统不高于4.4时，访问baidu地址出错仍视为可达
            return NetworkUtil.isAvailable(App.getInstance().getBaseContext())
                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT
                    && url.contains("baidu");
        } finally {
            // Disconnecting in finally releases the connection whether the response was read or an
            // exception was thrown.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Probes the blank endpoint with a 5000 ms timeout. If it is reachable, nothing happens.
     * Otherwise AppSettings fetches the main server URL, and a non-empty answer is announced
     * through an EventNetwork built from the cached snapshot with dynamicUrl set.
     */
    private void refreshDynamicUrl() {
        // The base URL is joined to the path with no separator, so it must end in a slash for the
        // path to come out right.
        String url = String.format(Locale.getDefault(), "%sdeviceNet/blank", ApiUrls.ottBaseUrl);
        if (!checkUrlReachable(url, 5000)) {
            AppSettings.getInstance().fetchMainServerUrl(new ErrorReportingCallBack<String>() {
                @Override
                public void onSuccess(String result) {
                    if (!TextUtils.isEmpty(result)) {
                        EventNetwork network = new EventNetwork(networkInfo);
                        network.dynamicUrl = true;
                        EventBus.getDefault().post(network);
                    }
                }
            });
        }
    }


    /**
     * 注册设备：每隔20秒调用一次注册接口，最多尝试20次，
     * 注册成功后停止轮询，并获取配置和用户信息
     */
    private void registerDevice() {
        // Cancelling first means a repeated ACTION_REGISTER_DEVICE intent restarts polling instead
        // of running two loops side by side.
        EasyHttp.cancelSubscription(registerDisposable);
        // The timer ticks at 0, 20, ... 380 s and stops after 20 ticks. If no attempt succeeds by
        // then, the stream simply completes and nothing is posted.
        registerDisposable = Observable.interval(0, 20, TimeUnit.SECONDS)
                .take(20)
                .flatMap(new Function<Long, ObservableSource<RegisterResponse>>() {
                    @Override
                    public ObservableSource<RegisterResponse> apply(Long aLong) throws Exception {
                        // A failed attempt waits for the next tick instead of ending the polling.
                        return BoxApi.getInstance().registerDevice(DeviceInfo.getInstance().getRomVersion(), DeviceInfo.getInstance().getAppVersionCode())
                                .onErrorResumeNext(Observable.<RegisterResponse>empty());
                    }
                })
                .subscribeWith(new BaseSubscriber<RegisterResponse>() {

                    @Override
                    public void onNext(RegisterResponse response) {
                        super.onNext(response);
                        // The sn and tid are saved before EventDeviceRegistered is posted, so
                        // listeners see the identity already stored.
                        DeviceInfo.getInstance().saveSnAndTid(MainService.this, response.getSn(), response.getTid());
                        EventBus.getDefault().post(new EventDeviceRegistered());
                        // Cancelling inside onNext stops the timer and drops any attempt still in
                        // flight, so the follow-up steps below run once per polling run.
                        EasyHttp.cancelSubscription(registerDisposable);
                        // The ACTION_UPDATE_APPLICATION type makes fetchConfig call
                        // APPUtils.startUpdate once the config arrives.
                        fetchConfig("ACTION_UPDATE_APPLICATION", true);
                        //更新用户信息
                        if (!AppSettings.getInstance().isLoggedIn()) {
                            fetchUserInfo(null);
                        } else {
                            uploadUserProfile(null);
                        }
                        initDeviceUtils();
                        fetchCdnPushInfo();
                        //来启用腾讯的云推送或者MQTT方案
                        if (Boolean.TRUE.equals(response.getNeedTencentPush())) {
                            MqttPusher.init();
                        }

                        startAuthServiceIfNeeded();

                        AppSettings.getInstance().startPush(MainService.this);
                        BoxApi.getInstance().saveCdnAndPushPlayType(2);

                        // SystemUtil.setup runs for every channel except zhengyun_rk_common.
                        if (!"zhengyun_rk_common".equals(DeviceInfo.getInstance().getChannel())
                            || "online_jy_cache".equals(DeviceInfo.getInstance().getChannel())) {
                            SystemUtil.setup(MainService.this);
                        }
                    }

                    // Errors from single attempts never reach here, because each one is replaced
                    // by an empty stream.
                    @Override
                    public void onError(ApiException e) {
                    }
                });
    }

    /**
     * Measures availability and the active network again, and publishes only when the snapshot
     * changed. The first call always publishes, because the cached snapshot is still null. If
     * ConnectivityManager is unavailable, nothing is published and the old snapshot stays.
     */
    private void updateNetworkState(boolean reachable) {
        boolean available = NetworkUtil.isAvailable(getBaseContext());
        boolean change = false;
        NetworkInfo networkInfo2 = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            networkInfo2 = connectivityManager.getActiveNetworkInfo();
            if (this.networkInfo == null || this.networkInfo.isChanged(networkInfo2, available)) {
                change = true;
            }
            // The snapshot is replaced on every call, even when nothing changed.
            networkInfo = new NetworkInfoExt(networkInfo2, available);
        }
        if (change) {
            // 发送网络状态改变的事件
            App.getInstance().setNetworkInfo(networkInfo);
            EventBus.getDefault().post(new EventNetwork(networkInfo));

            if (available) {
                // Speed tracking starts on every published change whose new state is available,
                // including a switch between two usable networks.
                SpeedTrackUtil.Companion.getInstance().start();
            }
        }

        // 检测网络可用性 180秒/3min检测success，60秒/1min检测failure
        long delayTime = available ? 180000 : 60000;

        // Rescheduling happens whether or not anything changed, which keeps the check loop alive.
        scheduleNetworkCheck(delayTime);
    }

    /**
     * Sets up a single pending check. Because take(1) lets only one value through, the 60000 ms
     * period never applies. For example, a delay of 180000 fires once after 3 minutes, and the
     * onNext path then schedules the next check through updateNetworkState.
     */
    private void scheduleNetworkCheck(long delayTime) {
        // Disposing first leaves at most one pending check. When this is called from the old
        // observer's onNext, that old chain disposes itself, and by then its work is already done.
        disposeNetworkCheck();
        networkCheckDisposable = Observable.interval(delayTime, 60000, TimeUnit.MILLISECONDS)
                .take(1)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .flatMap(new Function<Long, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(Long aLong) throws Exception {
                        //在flatMap中，需要处理结束时的舍弃状态
                        return Observable.create(new ObservableOnSubscribe<Boolean>() {
                            @Override
                            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                                // The reachability probe can block this thread for up to about 10
                                // s (5 s to connect plus 5 s to read).
                                if (NetworkUtil.isAvailable(getBaseContext())) {
                                    refreshDynamicUrl();
                                }
                                // If the check was cancelled during the probe, by
                                // ACTION_CHECK_NETWORK_CANCEL or onDestroy, no value is sent, so
                                // no state update or reschedule happens after a cancel.
                                if (!emitter.isDisposed()) {
                                    emitter.onNext(false);
                                }
                            }
                        });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.observers.DisposableObserver<Boolean>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed check still calls updateNetworkState, which schedules the next
                        // one, so an error does not end the loop.
                        updateNetworkState(false);
                    }

                    @Override
                    public void onNext(Boolean available) {
                        updateNetworkState(available != null && available);
                    }
                });
    }

    /**
     * The field is not cleared; disposing an already disposed handle has no effect in RxJava.
     */
    private void disposeNetworkCheck() {
        if (networkCheckDisposable != null) {
            networkCheckDisposable.dispose();
        }
    }

    /**
     * 获取启动配置
     */
    private void fetchBootConfig() {
        // Stores the whole boot config and copies its supportLocal flag into AppSettings. It runs
        // for ACTION_GET_BOOT_CONFIG and at the end of some fetchUserInfo success paths.
        EasyHttp.cancelSubscription(bootConfigDisposable);
        bootConfigDisposable = BoxApi.getInstance().requestBootConfig(new ErrorReportingCallBack<BootConfigBean>() {
            @Override
            public void onSuccess(BootConfigBean result) {
                //保存下数据
                BootConfigUtil.Companion.getInstance().save(MainService.this, result);
                AppSettings.getInstance().setSupportLocal(result.getSupportLocal());
            }
        });
    }

    /**
     * 获取CDN推送信息
     */
    private void fetchCdnPushInfo() {
        // No Disposable is kept for this request, so a new call does not cancel an older one and
        // onDestroy does not cancel it.
        BoxApi.getInstance().getCdnAndPushAvailable(new ErrorReportingCallBack<ConfigCDNPushBean>() {

            @Override
            public void onSuccess(ConfigCDNPushBean result) {
                // The response is stored as a fastjson string under CDN_PUSH_INFO.
                PreferenceStore.getInstance().putString(Preference.CDN_PUSH_INFO, JSON.toJSONString(result));
            }
        });
    }

    /**
     * 获取配置信息
     *
     * @param type      配置请求类型
     * @param isSilence 是否静默更新
     */
    private void fetchConfig(String type, boolean isSilence) {
        // Each callback posts an EventConfig with the request type: onStart posts 16, onError 18,
        // onCompleted 17, and onSuccess 19 or 20 together with the update flag.
        EasyHttp.cancelSubscription(configDisposable);
        configDisposable = BoxApi.getInstance().getConfig(new ErrorReportingCallBack<ConfigBean>() {
            @Override
            public void onSuccess(ConfigBean result) {
                // The state starts at 19 and becomes 20 only after cache size, time, config info
                // and number limit are all saved. A null result, or an exception in those four
                // saves, leaves 19. A failure in the later steps keeps 20.
                int state = 19;
                try {
                    if (result != null) {
                        MusicFileManager.getInstance().setLimitCacheSize(result.cacheSize);
                        TimeUtils.getInstance().setCurrentTime(result.currentTime);
                        ConfigInfoUtil.Companion.getInstance().save(MainService.this, result);
                        NumberLimitManager.getInstance().setNumberLimit(result.number_limit);
                        state = 20;
                        SpUtil.getInstance().put(getBaseContext(), "thirdAdvConfig", "advState", result.advState);
                        if (result.launch_page != null && !TextUtils.isEmpty(result.launch_page.videoAddress)) {
                            String dir = StorageUtil2.getDir(MainService.this, "/CalnovoBox/config/");
                            // The file name is the MD5 of the video address. The same address
                            // always maps to the same file, while a new address gives a new file
                            // and a new download.
                            File launchPageFile = new File(dir, DigestUtils.md5(result.launch_page.videoAddress) + ".mp4");
                            if (!launchPageFile.getParentFile().exists()) {
                                launchPageFile.getParentFile().mkdirs();
                            }
                            boolean ready = false;
                            if (launchPageFile.exists()) {
                                //检查文件Md5，不一致删除重新下载
                                String fileMd5 = DigestUtils.fileMd5(launchPageFile.getAbsolutePath());
                                // A stored file is reused only if its MD5 equals the one sent by
                                // the server. Otherwise it is deleted and fetched again, which
                                // also happens on every config fetch when the server sends no MD5.
                                if (fileMd5.equals(result.launch_page.videoFileMD5)) {
                                    ready = true;
                                } else {
                                    launchPageFile.delete();
                                }
                            }
                            if (!ready) {
                                FileDownloader.getInstance()
                                        .buildPath(result.launch_page.videoAddress, launchPageFile.getAbsolutePath(), result.launch_page.videoAddress);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.d(e.toString());
                } finally {
                    // Because this runs in finally, an EventConfig with the request type is posted
                    // even when the body above threw.
                    boolean hasUpdate = false;
                    try {
                        // The update screen is started only for ACTION_UPDATE_APPLICATION. A null
                        // type throws here, is caught, and leaves the flag false.
                        if (type.equals("ACTION_UPDATE_APPLICATION")) {
                            hasUpdate = APPUtils.startUpdate(MainService.this);
                        }
                    } catch (Exception e) {
                        Logger.d(e.toString());
                    }
                    EventBus.getDefault().post(new EventConfig(type, state, hasUpdate));
                }
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                EventBus.getDefault().post(new EventConfig(type, 18));
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                EventBus.getDefault().post(new EventConfig(type, 17));
            }

            @Override
            public void onStart() {
                super.onStart();
                EventBus.getDefault().post(new EventConfig(type, 16));
            }
        });
    }

    /**
     * 初始化设备相关信息
     */
    private void initDeviceUtils() {
        DongleScanner.getInstance().scan(this);
    }

    /**
     * 获取用户信息
     */
    private void fetchUserInfo(final String type) {
        // Cancels the previous user-info request. The type is echoed in every EventUserInfo so
        // listeners can match replies to requests: onStart posts 16, onError 18, onCompleted 17,
        // and onSuccess 20 or, for a null result, 19.
        EasyHttp.cancelSubscription(userInfoDisposable);
        userInfoDisposable =
                BoxApi.getInstance().getUserInfo(new ErrorReportingCallBack<UserBean>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        EventBus.getDefault().post(new EventUserInfo(16, type));
                    }

                    @Override
                    public void onSuccess(final UserBean result) {
                        if (result != null) {
                            NumberLimitManager.getInstance().setNumberLimit(result.number_limit);
                            UserInfoManager.getInstance().updateUser(result);
                            //欢唱首单
                            if (result.isFreeActivation == 1) {
                                EventBus.getDefault().post(new EventKeyFunction(38));
                            }

                            EventBus.getDefault().post(new EventUserInfo(20, type));
                            EventBus.getDefault().post(new EventStateChange(EventStateChange.State.VIP));

                            // A transferable user uploads local collections only when the type is
                            // VIP_TRANSFER, and returns before fetchBootConfig. A non-transferable
                            // user always uploads. For example, a transferable user with a null
                            // type uploads nothing and fetches no boot config.
                            if (result.isTransferable) {
                                if (TextUtils.equals("VIP_TRANSFER", type)) {
                                    uploadMusicCollections(result);
                                }
                                return;
                            } else {
                                uploadMusicCollections(result);
                            }
                        } else {
                            EventBus.getDefault().post(new EventUserInfo(19, type));
                        }
                        // Reached only for a null result or a non-transferable user.
                        fetchBootConfig();
                    }

                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        EventBus.getDefault().post(new EventUserInfo(18, type));
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        EventBus.getDefault().post(new EventUserInfo(17, type));
                    }
                });
    }

    //    更新用户信息
    private void uploadUserProfile(final String type) {
        // Sends only the profile fields that are non-empty, so the map may be empty. Both success
        // and failure go on to fetchUserInfo with the same type, so a failed upload never blocks
        // the user-info refresh.
        Map<String, String> params = new HashMap<>();
        String nickname = AppSettings.getInstance().getNickname();
        if (!TextUtils.isEmpty(nickname)) {
            params.put("nickname", nickname);
        }
        String phoneNumber = AppSettings.getInstance().getPhoneNumber();
        if (!TextUtils.isEmpty(phoneNumber)) {
            params.put("phoneNumber", phoneNumber);
        }
        String mail = AppSettings.getInstance().getMail();
        if (!TextUtils.isEmpty(mail)) {
            params.put("mail", mail);
        }
        String huanId = AppSettings.getInstance().getHwid();
        if (!TextUtils.isEmpty(huanId)) {
            params.put("huanId", huanId);
        }
        String portrait = AppSettings.getInstance().getPortrait();
        if (!TextUtils.isEmpty(portrait)) {
            params.put("portrait", portrait);
        }
        BoxApi.getInstance().registerAccount(params, new ErrorReportingCallBack<CacheResult<String>>() {

            @Override
            public void onSuccess(CacheResult<String> result) {
                fetchUserInfo(type);
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                fetchUserInfo(type);
            }
        });
    }

    private void uploadMusicCollections(final UserBean userBean) {
        // Nothing is uploaded without a user uuid or when the local collection cache is empty.
        if (userBean == null || TextUtils.isEmpty(userBean.uuid)) {
            return;
        }

        //看看是否有需要服务器纪录的收藏
        if (CollectionCache.getCount() <= 0) {
            return;
        }
        // Disposing the earlier upload means only one upload runs; if the old one was cut off
        // before onNext, its cache is not cleared.
        if (collectionDisposable != null && !collectionDisposable.isDisposed()) {
            collectionDisposable.dispose();
        }
        // Runs on an io thread. It reads all cached collections, turns each into a serial number
        // plus update time in epoch milliseconds, and sends them with a blocking execute call. An
        // empty list, a null updateTime, a null response body or any exception ends in onError,
        // which does nothing, so the local collections stay cached.
        collectionDisposable = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                List<TableMusicCollection> collections = CollectionCache.getAllMusicCollections();
                if (collections.isEmpty()) {
                    emitter.onError(new NullPointerException("data is empty"));
                } else {
                    List<PostMusicCollect.MusicCollect> datas = new ArrayList<>();
                    for (TableMusicCollection c : collections) {
                        datas.add(new PostMusicCollect.MusicCollect(c.serialNo, c.updateTime.getTime()));
                    }
                    emitter.onNext((String) BoxApi.getInstance().submitCollectList(datas, 1, userBean.uuid).execute().body());
                }
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.observers.DisposableObserver<String>() {
                    @Override
                    public void onNext(String value) {
                        //收藏列表上传成功，即清空本地收藏列表
                        Log.i("AQWA", value);
                        // The cache is cleared only after a response body has reached the main
                        // thread.
                        CollectionCache.clear();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Starts AuthService by explicit component name in this package, only for the two listed
     * channels; it is called on each successful registration.
     */
    private void startAuthServiceIfNeeded() {
        if ("lt_official".equals(DeviceInfo.getInstance().getChannel())
                || "online_lt_official".equals(DeviceInfo.getInstance().getChannel())) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getPackageName(), "cn.calnovo.karaoke.box.service.AuthService"));
            startService(intent);
        }
    }
}
