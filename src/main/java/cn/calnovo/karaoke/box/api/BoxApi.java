/*
 * Builds and sends the app's backend requests from one lazily created singleton that holds an
 * ApiService obtained from AppSettings. Most methods turn a module and action into a relative path
 * with createRequest or createRequestWithId, attach form parameters, pick a cache key and cache
 * mode, and pass the wrapper to HttpManager. HttpManager either runs the wrapper against an
 * ErrorReportingCallBack and returns a Disposable, or returns an Observable of the parsed type.
 * The other methods call the service directly, subscribing on the IO scheduler and delivering on
 * the main thread, and several of them turn non-success envelopes into errors. Cache keys combine
 * a fixed prefix, the current ApiUrls.ottBaseUrl and the path pieces, and paged lists usually
 * cache only their first page. Methods that return retrofit2.Call only build the call; the caller
 * must execute it.
 */
package cn.calnovo.karaoke.box.api;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.model.ScreenSaverBean;
import cn.calnovo.karaoke.box.model.net.ActionActive;
import cn.calnovo.karaoke.box.model.net.AllocConfigBean;
import cn.calnovo.karaoke.box.model.net.BaseUrlBean;
import cn.calnovo.karaoke.box.model.net.BootConfigBean;
import cn.calnovo.karaoke.box.model.net.CampaignBean;
import cn.calnovo.karaoke.box.model.net.ConfigBean;
import cn.calnovo.karaoke.box.model.net.ConfigCDNPushBean;
import cn.calnovo.karaoke.box.model.net.DyDialogBean;
import cn.calnovo.karaoke.box.model.net.EpgFrame;
import cn.calnovo.karaoke.box.model.net.FitnessBindQrcodeEnvelope;
import cn.calnovo.karaoke.box.model.net.FitnessScoreSubmitRequest;
import cn.calnovo.karaoke.box.model.net.FitnessScoreSubmitResponse;
import cn.calnovo.karaoke.box.model.net.FitnessTransferBindEnvelope;
import cn.calnovo.karaoke.box.model.net.FitnessTransferBindRequest;
import cn.calnovo.karaoke.box.model.net.FreeGetVipConfigBean;
import cn.calnovo.karaoke.box.model.net.FullScreenQrBgBean;
import cn.calnovo.karaoke.box.model.net.GenerateOrderBean;
import cn.calnovo.karaoke.box.model.net.KaraokeData;
import cn.calnovo.karaoke.box.model.net.LoginPayResult;
import cn.calnovo.karaoke.box.model.net.MessageBean;
import cn.calnovo.karaoke.box.model.net.MessageJsonDataBean;
import cn.calnovo.karaoke.box.model.net.ModelDecodeBean;
import cn.calnovo.karaoke.box.model.net.MusicCategoryBean;
import cn.calnovo.karaoke.box.model.net.MusicCategoryItemBean;
import cn.calnovo.karaoke.box.model.net.MusicUploadBean;
import cn.calnovo.karaoke.box.model.net.MyPrizeBean;
import cn.calnovo.karaoke.box.model.net.OperaCategoryBean;
import cn.calnovo.karaoke.box.model.net.PayQrBean;
import cn.calnovo.karaoke.box.model.net.PaymentBean;
import cn.calnovo.karaoke.box.model.net.PaymentPopupConfigBean;
import cn.calnovo.karaoke.box.model.net.ProductDetailBean;
import cn.calnovo.karaoke.box.model.net.PurchaseRecordBean;
import cn.calnovo.karaoke.box.model.net.QrcodeBean;
import cn.calnovo.karaoke.box.model.net.RecorderNetJsondataBean;
import cn.calnovo.karaoke.box.model.net.RegisterResponse;
import cn.calnovo.karaoke.box.model.net.SingerCategoryBean;
import cn.calnovo.karaoke.box.model.net.SingerDetailBean;
import cn.calnovo.karaoke.box.model.net.SongListBean;
import cn.calnovo.karaoke.box.model.net.UserBean;
import cn.calnovo.karaoke.box.model.net.post.PostMusicCollect;
import cn.calnovo.karaoke.box.model.net.post.PostMusicDislike;
import cn.calnovo.karaoke.box.model.net.post.PostPushAck;
import cn.calnovo.karaoke.box.model.response.MenuBean;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.model.response.RechargeCardBean;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.utils.DeviceInfo;
import cn.calnovo.karaoke.box.utils.ReportObjTool;
import cn.calnovo.karaoke.box.utils.UserInfoManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.calnovo.epg.model.EpgPage;
import com.calnovo.sdk.http.model.HttpMethod;
import com.calnovo.sdk.http.model.RequestTaskWrapper;
import com.calnovo.sdk.util.DigestUtils;
import com.calnovo.sdk.util.StringUtils;
import com.zhouyou.http.body.ProgressResponseCallBack;
import com.zhouyou.http.cache.model.CacheMode;
import com.zhouyou.http.cache.model.CacheResult;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

import com.orhanobut.logger.Logger;
import common.net.http.client.HttpManager;
import common.net.http.client.request.BodyRequest;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

/**
 * api 请求参数生成处
 */
public class BoxApi {

    /**
     * Volatile so that the double-checked locking in getInstance hands a fully constructed BoxApi
     * to other threads.
     */
    private static volatile BoxApi instance;

    /**
     * refreshApiService replaces this field. Methods that use the service read it when they are
     * called, so only requests built after a refresh use the new service. Observables and Calls
     * created earlier keep the service they were built from.
     */
    private ApiService apiService;

    protected BoxApi() {
        // The service is fetched from AppSettings once per instance, and getInstance is the only
        // place in this class that constructs one.
        apiService = AppSettings.getInstance().createApiService();
    }

    public ApiService getApiService() {
        return apiService;
    }

    /**
     * Double-checked lazy singleton. The unlocked null test skips the lock after the first call.
     * The second test inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static BoxApi getInstance() {
        if (instance == null) {
            synchronized (BoxApi.class) {
                if (instance == null) {
                    instance = new BoxApi();
                }
            }
        }
        return instance;
    }

    // 刷新API服务
    public void refreshApiService() {
        // Asks AppSettings for a fresh service. Only requests that read apiService after this line
        // see the replacement.
        apiService = AppSettings.getInstance().createApiService();
    }

    // ==================== 基础请求构建 ====================

    public RequestTaskWrapper createRequest(String module, String action) {
        // Example: createRequest("device", "register") gives the relative path device/register.
        // AppSettings wraps that path, and callers attach parameters to the returned wrapper.
        String url = module + "/" + action;
        return AppSettings.getInstance().createRequestWrapper(url);
    }

    public RequestTaskWrapper createRequestWithId(String module, String action, String id) {
        // An empty or null id leaves the path as module/action. Otherwise the id becomes a query
        // string: ("song", "item", "42") gives song/item?id=42, with the id concatenated as is.
        String url = module + "/" + action + (StringUtils.isEmpty(id) ? "" : "?id=" + id);
        return AppSettings.getInstance().createRequestWrapper(url);
    }

    public RequestTaskWrapper createGetRequest(String url) {
        // Takes a full relative path, for endpoints that are not a module/action pair, such as
        // dns/v2/point or home/frame/tab.
        return AppSettings.getInstance().createRequestWrapper(url);
    }

    // ==================== 缓存键构建 ====================

    public String buildCacheKey(String module, String action, String id) {
        // Joins a fixed prefix, the current ApiUrls.ottBaseUrl and the path pieces with
        // File.separator, so the same endpoint under another base URL gets its own entry. A null
        // piece is concatenated as the text null. For example, ("feedback", "feedbackQrCode",
        // null) ends in feedback/feedbackQrCode/null with Android's / separator.
        return "online_sfgj_official:" + ApiUrls.ottBaseUrl + module + File.separator + action + File.separator + id;
    }

    public String buildCacheKeyWithGroup(String module, String action, String groupType, String id) {
        // Like buildCacheKey, with groupType inserted between action and id, so different
        // groupings of one list id never share an entry.
        return "online_sfgj_official:" + ApiUrls.ottBaseUrl + module + File.separator + action + File.separator + groupType + File.separator + id;
    }

    // ==================== 设备相关 ====================

    public Observable<RegisterResponse> registerDevice(String romViersion, String appVersionCode) {
        RequestTaskWrapper wrapper = createRequest("device", "register");
        HashMap<String, String> params = new HashMap<>();
        // Both values go out as form parameters under the names romViersion and appVersionCode,
        // and the reply is parsed into RegisterResponse.
        params.put("romViersion", romViersion);
        params.put("appVersionCode", appVersionCode);
        wrapper.params(params);
        return HttpManager.getInstance().observe(wrapper, RegisterResponse.class);
    }

    public Observable<BaseUrlBean> getDnsBaseUrl() {
        RequestTaskWrapper wrapper = createGetRequest("dns/v2/point");
        // This request replaces the default base URL with ApiUrls.serverBaseUrl and forces GET
        // with NO_CACHE, so every lookup goes to that host instead of returning a stored reply.
        wrapper.setBaseUrl(ApiUrls.serverBaseUrl);
        wrapper.setHttpMethod(HttpMethod.GET);
        wrapper.setCacheMode(CacheMode.NO_CACHE);
        return HttpManager.getInstance().observe(wrapper, BaseUrlBean.class);
    }

    public Observable<BaseUrlBean> getBackupBaseUrl() {
        RequestTaskWrapper wrapper = createGetRequest("dns/v2/point");
        // The same dns/v2/point lookup as getDnsBaseUrl, sent to ApiUrls.ddnsBaseUrl instead. It
        // also uses GET and NO_CACHE.
        wrapper.setBaseUrl(ApiUrls.ddnsBaseUrl);
        wrapper.setHttpMethod(HttpMethod.GET);
        wrapper.setCacheMode(CacheMode.NO_CACHE);
        return HttpManager.getInstance().observe(wrapper, BaseUrlBean.class);
    }

    public Observable<String> bindDeviceToken(String token, String mPushToken) {
        RequestTaskWrapper wrapper = createRequest("device", "bindToken");
        HashMap<String, String> params = new HashMap<>();
        // Both tokens are sent in one form request, and the reply is delivered as a String.
        params.put("token", token);
        params.put("mPushToken", mPushToken);
        wrapper.params(params);
        return HttpManager.getInstance().observe(wrapper, String.class);
    }

    public Observable<BootConfigBean> getBootConfig() {
        RequestTaskWrapper wrapper = createRequest("device", "bootConfig");
        HashMap<String, String> params = new HashMap<>();
        // The model here comes from DeviceInfo. requestBootConfig posts to the same endpoint but
        // reads Build.MODEL directly.
        params.put("model", DeviceInfo.getInstance().getModel());
        wrapper.params(params);
        return HttpManager.getInstance().observe(wrapper, BootConfigBean.class);
    }

    public Disposable requestBootConfig(ErrorReportingCallBack<BootConfigBean> callback) {
        RequestTaskWrapper wrapper = createRequest("device", "bootConfig");
        HashMap<String, String> params = new HashMap<>();
        String model = Build.MODEL;
        // If the model is empty it is sent as an empty string, so the model parameter is always
        // present and never null.
        params.put("model", StringUtils.isEmpty(model) ? "" : model);
        wrapper.params(params);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Observable<AllocConfigBean> getAllocConfig() {
        RequestTaskWrapper wrapper = createRequest("config", "sysconfig");
        // Requests two configuration keys in a single comma-separated configs parameter. NO_CACHE
        // makes each call reach the server.
        wrapper.params("configs", "mpushEnabled,mpushAllocAddr");
        wrapper.setCacheMode(CacheMode.NO_CACHE);
        return HttpManager.getInstance().observe(wrapper, AllocConfigBean.class);
    }

    // ==================== 用户相关 ====================

    public Disposable getInitFreeConfig(ErrorReportingCallBack<FreeGetVipConfigBean> callback) {
        RequestTaskWrapper wrapper = createRequest("user", "getInitfree");
        // NO_CACHE here and in activateInitFree, so neither call is answered from a stored reply.
        wrapper.setCacheMode(CacheMode.NO_CACHE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable activateInitFree(ErrorReportingCallBack<String> callback) {
        RequestTaskWrapper wrapper = createRequest("user", "userActivationInitfree");
        wrapper.setCacheMode(CacheMode.NO_CACHE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable activateUser(ErrorReportingCallBack<String> callback) {
        RequestTaskWrapper wrapper = createRequest("user", "userActivation");
        // No cache mode is set here, unlike activateInitFree, so the wrapper keeps whatever
        // default AppSettings gave it.
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable getLoginQrcode(ErrorReportingCallBack<QrcodeBean> callback) {
        RequestTaskWrapper wrapper = createRequest("user", "loginCode");
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable emailLogin(String account, String pass, ErrorReportingCallBack<CacheResult<QrcodeBean>> callback) {
        RequestTaskWrapper wrapper = createRequest("account", "emailLogin");
        // Account and password are sent as plain form parameters. NO_CACHE keeps this reply out of
        // the response cache.
        wrapper.params("account", account);
        wrapper.params("password", pass);
        wrapper.setCacheMode(CacheMode.NO_CACHE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable registerAccount(Map map, ErrorReportingCallBack<CacheResult<String>> callback) {
        RequestTaskWrapper wrapper = createRequest("account", "register");
        // The untyped Map is passed through unchanged, so its keys become the registration form
        // fields the caller chose.
        wrapper.params(map);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable logout(ErrorReportingCallBack<String> callback) {
        RequestTaskWrapper wrapper = createRequest("user", "loginOut");
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable getUserInfo(ErrorReportingCallBack<UserBean> callback) {
        RequestTaskWrapper wrapper = createRequest("user", "info");
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable extendDeviceAuth(ErrorReportingCallBack<CacheResult<String>> callback) {
        // The action contains a slash, so the path becomes device/auth/extend.
        RequestTaskWrapper wrapper = createRequest("device", "auth/extend");
        wrapper.setCacheMode(CacheMode.NO_CACHE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable getFeedbackQrcode(ErrorReportingCallBack<CacheResult<String>> callback) {
        RequestTaskWrapper wrapper = createRequest("feedback", "feedbackQrCode");
        // With a null id the key ends in feedbackQrCode/null. FIRSTREMOTE tries the network first
        // and uses the copy stored under this key as the fallback.
        wrapper.setCacheKey(buildCacheKey("feedback", "feedbackQrCode", null));
        wrapper.setCacheMode(CacheMode.FIRSTREMOTE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable browsePopup(String id, ErrorReportingCallBack<String> callback) {
        RequestTaskWrapper wrapper = createRequest("popup", "browse");
        // The id argument is sent under the parameter name uuid.
        wrapper.params("uuid", id);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    // ==================== 二维码相关 ====================

    public Disposable queryAction(String type, ErrorReportingCallBack<ActionActive> callback) {
        RequestTaskWrapper wrapper = createRequest("action", "query");
        wrapper.params("type", type);
        wrapper.setCacheMode(CacheMode.NO_CACHE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable getFullScreenQrBackground(ErrorReportingCallBack<CacheResult<FullScreenQrBgBean>> callback) {
        RequestTaskWrapper wrapper = createRequest("qrcode", "background");
        wrapper.setCacheMode(CacheMode.NO_CACHE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    // ==================== 配置相关 ====================

    public Disposable getCdnAndPushAvailable(ErrorReportingCallBack<ConfigCDNPushBean> callback) {
        RequestTaskWrapper wrapper = createRequest("config", "cdnAndPushAvailable");
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable getConfig(ErrorReportingCallBack<ConfigBean> callback) {
        // Uses the bare path config through createGetRequest, with no action segment and no cache
        // mode of its own.
        RequestTaskWrapper wrapper = createGetRequest("config");
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable saveCdnAndPushPlayType(int status) {
        RequestTaskWrapper wrapper = createRequest("config", "cdnAndPushSave");
        // executeWithoutCallback takes no callback, so the caller gets only a Disposable and no
        // success or failure. status is sent as its decimal string under playType.
        wrapper.params("playType", String.valueOf(status));
        return HttpManager.getInstance().executeWithoutCallback(wrapper);
    }

    // 只提交非空的播放源、推送源
    public Disposable saveCdnAndPushSource(String cdnSource, String pushSource, ErrorReportingCallBack<String> callback) {
        RequestTaskWrapper wrapper = createRequest("config", "cdnAndPushSave");
        Map<String, String> params = new HashMap<>();
        // Empty values are left out instead of being sent as empty strings. If both are empty, the
        // request carries no parameters from this method.
        if (!TextUtils.isEmpty(cdnSource)) {
            params.put("cdnSource", cdnSource);
        }
        if (!TextUtils.isEmpty(pushSource)) {
            params.put("pushSource", pushSource);
        }
        wrapper.params(params);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable rechargeCard(String cardNum, String cardPass, ErrorReportingCallBack<RechargeCardBean> callback) {
        RequestTaskWrapper wrapper = getInstance().createRequest("recharge", "doRecharge");
        // Card number and password are sent as the form fields cardNo and password.
        wrapper.params("cardNo", cardNum);
        wrapper.params("password", cardPass);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Observable<ModelDecodeBean> getModelDecode() {
        RequestTaskWrapper wrapper = getInstance().createRequest("config", "modelDecode");
        return HttpManager.getInstance().observe(wrapper, ModelDecodeBean.class);
    }

    public Observable<String> uploadOssFile(String url, String subFolderName) {
        RequestTaskWrapper wrapper = createRequest("ossToken", "ossUpload");
        HashMap<String, String> params = new HashMap<>();
        // url is sent as key, and subFolderName is sent as serialNo.
        params.put("key", url);
        params.put("serialNo", subFolderName);
        wrapper.params(params);
        return HttpManager.getInstance().observe(wrapper, String.class);
    }

    // ==================== 支付相关 ====================

    public Disposable createPreorder(Map map, ErrorReportingCallBack<GenerateOrderBean> callback) {
        RequestTaskWrapper wrapper = createRequest("pay", "preorder");
        wrapper.params(map);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable getLoginPayQrcode(String srcUrl, ErrorReportingCallBack<LoginPayResult.LoginPayBean> callback) {
        // Skips HttpManager. The service call is subscribed on the IO scheduler, results are
        // observed on the main thread, and the observer adapts them to the ErrorReportingCallBack.
        return getApiService().getMixQrcode(srcUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribeWith(new DisposableObserver<LoginPayResult>() {
                    @Override
                    public void onNext(LoginPayResult value) {
                        // A reply without data is reported as an ApiException with code 404 and
                        // the message data is null. This way onSuccess only receives a non-null
                        // LoginPayBean.
                        if (value == null || value.getData() == null) {
                            callback.onError(new ApiException(new Throwable("data is null"), 404));
                            return;
                        }
                        callback.onSuccess(value.getData());
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // handleException turns any Throwable from the chain, whether from the
                        // network or from parsing, into the ApiException the callback expects.
                        ApiException exception = ApiException.handleException(e);
                        callback.onError(exception);
                    }

                    // Nothing to do on completion, because the single reply was already handled in
                    // onNext.
                    @Override
                    public void onComplete() {

                    }
                });
    }

    public Disposable getPayQrcode(String productid, ErrorReportingCallBack<PayQrBean> callback) {
        RequestTaskWrapper wrapper = createRequest("pay", "qrcode");
        Map<String, String> params = new HashMap<>();
        params.put("productId", productid);
        wrapper.params(params);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable likeGenres(List<Long> genres, ErrorReportingCallBack<KaraokeData> callback) {
        // Passes the genre ids straight to the service. The callback receives the KaraokeData
        // exactly as returned, with no status check.
        return getApiService().likeGenres(genres)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribeWith(new DisposableObserver<KaraokeData>() {
                    @Override
                    public void onNext(@NonNull KaraokeData karaokeData) {
                        callback.onSuccess(karaokeData);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        ApiException exception = ApiException.handleException(e);
                        callback.onError(exception);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public Disposable achieveActivity(String subject, ErrorReportingCallBack<String> callback) {
        // subject becomes the last path segment; for example, subject abc gives
        // activity/achieve/abc. NO_CACHE so every call reaches the server.
        RequestTaskWrapper wrapper = createGetRequest("activity/achieve/" + subject);
        wrapper.setCacheMode(CacheMode.NO_CACHE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable getProductList(ErrorReportingCallBack<PaymentBean> callback) {
        // Sends no scene parameter. getProductListByScene uses the same endpoint and always adds
        // one.
        RequestTaskWrapper wrapper = createRequest("product", "list");
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable getProductListByScene(String paySence, ErrorReportingCallBack<PaymentBean> callback) {
        // An empty or null scene falls back to "1", so the scene parameter is always sent.
        paySence = TextUtils.isEmpty(paySence) ? "1" : paySence;
        RequestTaskWrapper wrapper = createRequest("product", "list");
        Map<String, String> params = new HashMap<>();
        params.put("scene", paySence);
        wrapper.params(params);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable getPurchaseRecords(int currentPage, int pageSize, ErrorReportingCallBack<CacheResult<PurchaseRecordBean>> callback) {
        RequestTaskWrapper wrapper = createRequest("order", "list");
        HashMap<String, String> params = new HashMap<>();
        params.put("currentPage", String.valueOf(currentPage));
        params.put("pageSize", String.valueOf(pageSize));
        wrapper.params(params);
        // The key includes the current user's uuid, so cached order lists are kept per user.
        // getUser() must return a user here, or the uuid access fails before the request is built.
        wrapper.setCacheKey(buildCacheKey("order", "list", UserInfoManager.getInstance().getUser().uuid));
        // The key has no page number, so only page 1 is cached (FIRSTREMOTE). Caching later pages
        // under the same key would replace page 1's entry, so they use NO_CACHE.
        wrapper.setCacheMode(currentPage == 1 ? CacheMode.FIRSTREMOTE : CacheMode.NO_CACHE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable clearOrders(ErrorReportingCallBack<String> callback) {
        RequestTaskWrapper wrapper = createRequest("order", "clear");
        wrapper.setCacheMode(CacheMode.NO_CACHE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Observable<String> verifyPayment(String verifyKey, String serialNo) {
        RequestTaskWrapper wrapper = createRequest("music", "verificationPay");
        HashMap<String, String> params = new HashMap<>();
        // verifyKey is sent as type and serialNo as uuid to music/verificationPay, and the reply
        // is typed as String.
        params.put("type", verifyKey);
        params.put("uuid", serialNo);
        wrapper.params(params);
        return HttpManager.getInstance().observe(wrapper, String.class);
    }

    public Observable<KaraokeData> getKaraokeData(String md5Key, String serialNo) {
        // Uses the same schedulers as the callback-style methods, but returns the Observable
        // unsubscribed, so the caller chooses when to subscribe and how to handle errors.
        return getApiService().verifyPayment(md5Key, serialNo)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Call<KaraokeData> requestKaraoke(String first, String second) {
        // Returns the Retrofit Call without running it, so the caller must execute or enqueue it.
        // The first argument to batchOperate is always "2".
        return apiService.batchOperate("2", first, second);
    }

    public Observable<KaraokeData> submitKaraokeData(String first, String second, String third) {
        // Passes the three strings to getTopN in the same order and only adds schedulers.
        return getApiService().getTopN(first, second, third)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Disposable getMusicQrcode(String verifyKey, ErrorReportingCallBack<QrcodeBean> callback) {
        RequestTaskWrapper wrapper = createRequest("music", "qrcode");
        // The parameter name is the capitalised Type. A key is built from verifyKey, but under
        // NO_CACHE nothing is read from or written to it.
        wrapper.params("Type", verifyKey);
        wrapper.setCacheKey(buildCacheKey("music", "qrcode", verifyKey));
        wrapper.setCacheMode(CacheMode.NO_CACHE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable getRechargeQrcode(final ErrorReportingCallBack<String> callback) {
        RequestTaskWrapper wrapper = getInstance().createRequest("recharge", "rechargeQrCode");
        // No cache mode is set, so the wrapper's default applies to the key ending in
        // rechargeQrCode/null.
        wrapper.setCacheKey(buildCacheKey("recharge", "rechargeQrCode", null));
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable getCampaignPopup(ErrorReportingCallBack<CampaignBean> callback) {
        RequestTaskWrapper wrapper = createRequest("regularActivity", "popup");
        wrapper.setCacheMode(CacheMode.NO_CACHE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Observable<DyDialogBean> getPayPopup(String pageCode) {
        RequestTaskWrapper wrapper = createGetRequest("page/popup/pay");
        // pageCode is sent only when it is non-empty. Otherwise this GET carries no query
        // parameters from here.
        if (!TextUtils.isEmpty(pageCode)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("pageCode", pageCode);
            wrapper.params(params);
        }
        wrapper.setHttpMethod(HttpMethod.GET);
        wrapper.setCacheMode(CacheMode.NO_CACHE);
        return HttpManager.getInstance().observe(wrapper, DyDialogBean.class);
    }

    public Disposable updatePlayerMode(int screen_mode, int size_mode, final ErrorReportingCallBack<String> callback) {
        // Sends both modes in one update. The callback may be null, in which case the reply and
        // any error are dropped.
        return getApiService().updatePlayerMode(screen_mode, size_mode)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<KaraokeData>() {
                    @Override
                    public void onNext(KaraokeData karaokeData) {
                        if(callback != null) {
                            // A status other than 1 becomes an ApiException with code 404. A null
                            // body and status 1 both count as success and pass an empty string.
                            if (karaokeData != null && karaokeData.getStatus() != 1) {
                                callback.onError(new ApiException(new Throwable("data is null"), 404));
                            } else {
                                callback.onSuccess("");
                            }
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if(callback != null) {
                            // Errors are wrapped in a new ApiException with code 500 instead of
                            // going through handleException, so the callback sees 500 for every
                            // failure on this path.
                            ApiException exception = new ApiException(e, 500);
                            callback.onError(exception);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public Disposable updateDecodeMode(int decode, final ErrorReportingCallBack<String> callback) {
        // The stored surface mode is kept as a string and defaults to "0" when missing. A
        // non-numeric stored value makes parseInt throw NumberFormatException before any request
        // is sent.
        int surface = Integer.parseInt(PreferenceStore.getInstance()
                .getString(Preference.USER_SURFACE_MODE, "0"));
        // decode is passed as the first (screen_mode) argument and the stored surface as the
        // second, so the other setting is sent again unchanged from preferences.
        return updatePlayerMode(decode, surface, callback);
    }

    public Disposable updateSurfaceMode(int surface, final ErrorReportingCallBack<String> callback) {
        // Mirrors updateDecodeMode. It reads the stored decode mode (default "0") and sends it
        // again together with the new surface value.
        int decode = Integer.parseInt(PreferenceStore.getInstance()
                .getString(Preference.USER_DECODE_MODE, "0"));
        return updatePlayerMode(decode, surface, callback);
    }


    public Disposable updatePlayerInfo(int size_mode, final ErrorReportingCallBack<String> callback) {
        // Handles results like updatePlayerMode. A status other than 1 gives a 404 ApiException,
        // anything else gives an empty-string success, and errors become code 500.
        return getApiService().updatePlayerInfo(size_mode)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<KaraokeData>() {
                    @Override
                    public void onNext(KaraokeData karaokeData) {
                        if(callback != null) {
                            if (karaokeData != null && karaokeData.getStatus() != 1) {
                                callback.onError(new ApiException(new Throwable("data is null"), 404));
                            } else {
                                callback.onSuccess("");
                            }
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if(callback != null) {
                            ApiException exception = new ApiException(e, 500);
                            callback.onError(exception);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * 设置码流
     * @param codec 请求参数
     * @param callback 回调
     * @return Disposable
     */
    public Disposable updateVideoCodec(String codec, final ErrorReportingCallBack<KaraokeData> callback) {
        // Unlike the player-mode updates, this passes the whole KaraokeData through and routes
        // errors through handleException. Reading the status is left to the callback.
        return getApiService().updateVideoCodec(codec)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribeWith(new DisposableObserver<KaraokeData>() {
                    @Override
                    public void onNext(@NonNull KaraokeData photoBean) {
                        callback.onSuccess(photoBean);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        ApiException exception = ApiException.handleException(e);
                        callback.onError(exception);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    // ==================== 首页相关 ====================

    public Disposable getEpgFrame(ErrorReportingCallBack<CacheResult<EpgFrame>> callback) {
        RequestTaskWrapper wrapper = createGetRequest("home/frame");
        wrapper.setHttpMethod(HttpMethod.GET);
        // buildCacheKey with a null action and id gives a key ending in home/frame/null/null.
        // CACHEANDREMOTEDISTINCT can deliver the cached frame and then the network frame, so the
        // callback may run twice.
        wrapper.setCacheKey(buildCacheKey("home/frame", null, null));
        wrapper.setCacheMode(CacheMode.CACHEANDREMOTEDISTINCT);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable getTabEpg(String tabIndex, String version, ErrorReportingCallBack<CacheResult<EpgPage>> callback) {
        // Delivers the copy saved by an earlier successful call before any network request. The
        // callback can therefore run twice: first synchronously on the calling thread from this
        // copy, then with the network result.
        String tabCache = AppSettings.getInstance().loadEpgData(tabIndex);
        if(!TextUtils.isEmpty(tabCache)) {
            // fastjson needs the anonymous TypeReference subclass to keep the generic EpgPage
            // type; a plain class literal would lose it.
            CacheResult<EpgPage> epgCacheResult = JSON.parseObject(tabCache, new TypeReference<CacheResult<EpgPage>>(){});
            if (epgCacheResult != null) {
                callback.onSuccess(epgCacheResult);
            }
        }
        RequestTaskWrapper wrapper = createGetRequest("home/frame/tab");
        wrapper.setHttpMethod(HttpMethod.GET);
        wrapper.setCacheKey(buildCacheKey("home/frame/tab", "tabEpg", tabIndex));
        // The library cache is off for this request. Persistence goes through
        // AppSettings.saveEpgData in the wrapped callback instead, so this key is not used for
        // storage in this mode.
        wrapper.setCacheMode(CacheMode.NO_CACHE);
        HashMap<String, String> params = new HashMap<>();
        params.put("tabId", tabIndex);
        // version is sent as cv only when it is non-empty.
        if(!TextUtils.isEmpty(version)) {
            params.put("cv", version);
        }
        wrapper.params(params);
        return HttpManager.getInstance().execute(wrapper, new ErrorReportingCallBack<CacheResult<EpgPage>>() {
            @Override
            public void onSuccess(CacheResult<EpgPage> cacheResult) {
                // Only a page with a non-null screenId is saved, so an empty or partial page never
                // replaces the last saved copy. The caller's callback still receives every result,
                // whether it was saved or not.
                if(cacheResult != null && cacheResult.data != null && cacheResult.data.getScreenId() != null) {
                    AppSettings.getInstance().saveEpgData(tabIndex, JSON.toJSONString(cacheResult));
                }
                callback.onSuccess(cacheResult);
            }

            @Override
            public void onError(ApiException e) {
                // super.onError runs the base ErrorReportingCallBack handling, then the error is
                // passed on to the caller's callback.
                super.onError(e);
                callback.onError(e);
            }
        });
    }

    public Disposable getMusicCategory(String module, String action, String id, final ErrorReportingCallBack<CacheResult<MusicCategoryBean>> callback) {
        HashMap<String, String> params = new HashMap<>();
        // isNew=1 is sent with every category request. The id goes into the path query through
        // createRequestWithId and into the cache key.
        params.put("isNew", "1");
        RequestTaskWrapper wrapper = createRequestWithId(module, action, id);
        wrapper.params(params);
        wrapper.setCacheKey(buildCacheKey(module, action, id));
        wrapper.setCacheMode(CacheMode.FIRSTREMOTE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable getMusicCategoryItem(String module, String action, String id, final ErrorReportingCallBack<CacheResult<MusicCategoryItemBean>> callback) {
        RequestTaskWrapper wrapper = createRequestWithId(module, action, id);
        wrapper.setCacheKey(buildCacheKey(module, action, id));
        wrapper.setCacheMode(CacheMode.FIRSTREMOTE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable getMenu(String module, String action, String id, final ErrorReportingCallBack<CacheResult<MenuBean>> callback) {
        RequestTaskWrapper wrapper = createRequestWithId(module, action, id);
        // The key follows the request path pieces, so each menu id is cached separately, with the
        // network tried first.
        wrapper.setCacheKey(buildCacheKey(module, action, id));
        wrapper.setCacheMode(CacheMode.FIRSTREMOTE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable getGroupedMenu(String module, String action, String groupType, String id, final ErrorReportingCallBack<CacheResult<MenuBean>> callback) {
        HashMap<String, String> params = new HashMap<>();
        // groupType is sent as a parameter and is also part of the key, so different groups of the
        // same id are cached separately.
        params.put("groupType", groupType);
        RequestTaskWrapper wrapper = createRequestWithId(module, action, id);
        wrapper.params(params);
        wrapper.setCacheKey(buildCacheKeyWithGroup(module, action, groupType, id));
        wrapper.setCacheMode(CacheMode.FIRSTREMOTE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable getUserSoundList(int currentPage, int pageSize, ErrorReportingCallBack<CacheResult<RecorderNetJsondataBean>> callback) {
        RequestTaskWrapper wrapper = createRequest("user", "qryUserSoundList");
        HashMap<String, String> params = new HashMap<>();
        params.put("currentPage", String.valueOf(currentPage));
        params.put("pageSize", String.valueOf(pageSize));
        wrapper.params(params);
        // The key has neither a page nor a user part, and every page uses FIRSTREMOTE with it.
        wrapper.setCacheKey(buildCacheKey("user", "qryUserSoundList", null));
        wrapper.setCacheMode(CacheMode.FIRSTREMOTE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable deleteUserSound(String userSoundId, int currentPage, int pagSize, ErrorReportingCallBack<RecorderNetJsondataBean> callback) {
        RequestTaskWrapper wrapper = createRequest("user", "deleteUserSound");
        HashMap<String, String> params = new HashMap<>();
        // The deleted item goes out as uid along with the paging fields, and the callback receives
        // a RecorderNetJsondataBean.
        params.put("uid", userSoundId);
        params.put("currentPage", String.valueOf(currentPage));
        params.put("pageSize", String.valueOf(pagSize));
        wrapper.params(params);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Observable<MusicListInfoBean> getFavoriteMusic(String useruuid, int currentPage, int pageSize) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userUuid", useruuid);
        params.put("currentPage", String.valueOf(currentPage));
        params.put("pageSize", String.valueOf(pageSize));
        RequestTaskWrapper wrapper = createRequest("favorite", "listFavorites");
        wrapper.params(params);
        wrapper.setCacheKey(buildCacheKey("favorite", "listFavorites", null));
        wrapper.setCacheMode(CacheMode.NO_CACHE);
        return HttpManager.getInstance().observe(wrapper, MusicListInfoBean.class);
    }

    /**
     * 文件上传
     */
    public Disposable uploadMusicFile(String serialNo, List<File> files, SimpleCallBack<String> callback, ProgressResponseCallBack progressCallBack) {
        RequestTaskWrapper wrapper = createRequest("upload", "music");
        // The cast requires the wrapper from createRequest to hold a BodyRequest; any other
        // request type throws ClassCastException. Files are attached under the name file, and
        // progressCallBack receives upload progress.
        BodyRequest request = (BodyRequest) wrapper.getBaseRequest();
        request.params("serialNo", serialNo);
        request.addFileParams("file", files, progressCallBack);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable getMyPrizes(int currentPage, int pagSize, ErrorReportingCallBack<CacheResult<MyPrizeBean>> callback) {
        RequestTaskWrapper wrapper = createRequest("prize", "all");
        HashMap<String, String> params = new HashMap<>();
        params.put("currentPage", String.valueOf(currentPage));
        params.put("pageSize", String.valueOf(pagSize));
        wrapper.params(params);
        // Uses a per-user key and caches only page 1, as getPurchaseRecords does. getUser() must
        // not return null here.
        wrapper.setCacheKey(buildCacheKey("prize", "all", UserInfoManager.getInstance().getUser().uuid));
        wrapper.setCacheMode(currentPage == 1 ? CacheMode.FIRSTREMOTE : CacheMode.NO_CACHE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Observable<MusicListInfoBean> getRandomPlaybill() {
        HashMap<String, String> params = new HashMap<>();
        // sortType=random with NO_CACHE, so every call fetches a new ordering instead of a stored
        // one.
        params.put("sortType", "random");
        RequestTaskWrapper wrapper = createRequest("rank", "playbill");
        wrapper.setCacheMode(CacheMode.NO_CACHE);
        wrapper.params(params);
        return HttpManager.getInstance().observe(wrapper, MusicListInfoBean.class);
    }

    public Observable<String> getMusicListRaw(String module, String action, String groupType, String id, int currentPage, int pageSize) {
        HashMap<String, String> params = new HashMap<>();
        // groupType is optional here. When it is empty it is neither sent nor used in the key, and
        // the key takes the plain buildCacheKey form.
        if (!TextUtils.isEmpty(groupType)) {
            params.put("groupType", groupType);
        }
        params.put("currentPage", String.valueOf(currentPage));
        params.put("pageSize", String.valueOf(pageSize));
        RequestTaskWrapper wrapper = createRequestWithId(module, action, id);
        wrapper.params(params);
        // parse(false) is set together with String as the result type, so the caller receives the
        // reply as a String. getMusicListPage sends the same request parsed into
        // MusicListInfoBean.
        wrapper.parse(false);
        wrapper.setCacheKey(TextUtils.isEmpty(groupType)
                ? buildCacheKey(module, action, id)
                : buildCacheKeyWithGroup(module, action, groupType, id));
        // The key has no page number, so only page 1 is cached, with the network tried first.
        wrapper.setCacheMode(currentPage == 1 ? CacheMode.FIRSTREMOTE : CacheMode.NO_CACHE);
        return HttpManager.getInstance().observe(wrapper, String.class);
    }

    public Observable<FitnessBindQrcodeEnvelope.Data> getFitnessBindQrcode() {
        return apiService.getFitnessBindQrcode()
                .map(envelope -> {
                    // msg is computed first so that each failure message below can include the
                    // server's msg, or a fixed placeholder when it is empty.
                    String msg = envelope == null || TextUtils.isEmpty(envelope.getMsg())
                            ? "无错误信息" : envelope.getMsg();
                    if (envelope == null) {
                        throw new IllegalStateException("获取健身设备绑定二维码失败：响应为空，msg=" + msg);
                    }
                    // Any status other than 1 is a failure. Throwing inside map turns it into
                    // onError for the subscriber, delivered on the main thread after observeOn.
                    if (envelope.getStatus() != 1) {
                        throw new IllegalStateException("获取健身设备绑定二维码失败：status=" + envelope.getStatus() + "，msg=" + msg);
                    }
                    FitnessBindQrcodeEnvelope.Data data = envelope.getData();
                    // A status of 1 is not enough on its own: data must be present and its qrcode
                    // non-empty before anything is emitted.
                    if (data == null || TextUtils.isEmpty(data.getQrcode())) {
                        throw new IllegalStateException("获取健身设备绑定二维码失败：data/qrcode 为空，msg=" + msg);
                    }
                    return data;
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<FitnessTransferBindEnvelope.Data> bindTransfer(String userUuid) {
        // An empty uuid fails at once with IllegalArgumentException and contacts no server. The
        // same schedulers are applied, so this error reaches the subscriber the same way a server
        // failure would.
        if (TextUtils.isEmpty(userUuid)) {
            return Observable.<FitnessTransferBindEnvelope.Data>error(new IllegalArgumentException("绑定小程序中转失败：userUuid 为空"))
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        }
        // A successful bind must report occupied == 1.
        return checkTransferResult(apiService.bindFitnessTransfer(new FitnessTransferBindRequest(userUuid)), 1, "绑定");
    }

    public Observable<FitnessTransferBindEnvelope.Data> unbindTransfer() {
        // A successful unbind must report occupied == 2.
        return checkTransferResult(apiService.unbindFitnessTransfer(), 2, "解绑");
    }

    /**
     * Shared checks for bind and unbind, in this order: envelope present, status 1, data present,
     * then the expected occupied value. Each failed check throws IllegalStateException with a
     * message that starts with operationName.
     */
    private Observable<FitnessTransferBindEnvelope.Data> checkTransferResult(
            Observable<FitnessTransferBindEnvelope> source,
            int expectedOccupied,
            String operationName) {
        return source.map(envelope -> {
                    String msg = envelope == null || TextUtils.isEmpty(envelope.getMsg())
                            ? "无错误信息" : envelope.getMsg();
                    if (envelope == null) {
                        throw new IllegalStateException(operationName + "小程序中转失败：响应为空，msg=" + msg);
                    }
                    if (envelope.getStatus() != 1) {
                        throw new IllegalStateException(operationName + "小程序中转失败：status=" + envelope.getStatus() + "，msg=" + msg);
                    }
                    FitnessTransferBindEnvelope.Data data = envelope.getData();
                    if (data == null) {
                        throw new IllegalStateException(operationName + "小程序中转失败：data 为空，msg=" + msg);
                    }
                    // Example: unbind expects 2, so a reply with status 1 and occupied 1 fails
                    // here with occupied=1 and expected=2 in the message, even though its status
                    // was successful.
                    if (data.getOccupied() != expectedOccupied) {
                        throw new IllegalStateException(operationName + "小程序中转失败：occupied="
                                + data.getOccupied() + "，expected=" + expectedOccupied
                                + "，msg=" + msg);
                    }
                    return data;
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<FitnessScoreSubmitResponse> submitFitnessScore(FitnessScoreSubmitRequest request) {
        return apiService.submitFitnessScore(request)
                .map(envelope -> {
                    FitnessScoreSubmitResponse data = envelope.getData();
                    String msg = TextUtils.isEmpty(envelope.getMsg()) ? "无错误信息" : envelope.getMsg();
                    // Both status 1 and non-null data are required before the response object is
                    // emitted. msg feeds only the failure messages.
                    if (envelope.getStatus() != 1) {
                        throw new IllegalStateException("提交评分与运动数据失败：status=" + envelope.getStatus() + "，msg=" + msg);
                    }
                    if (data == null) {
                        throw new IllegalStateException("提交评分与运动数据失败：data 为空，msg=" + msg);
                    }
                    return data;
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<String> searchSinger(String module, String action, String id, int currentPage, int pageSize, String searchKey) {
        HashMap<String, String> params = new HashMap<>();
        params.put("currentPage", String.valueOf(currentPage));
        params.put("pageSize", String.valueOf(pageSize));
        // keyword is sent only when searchKey is non-empty. The key always contains searchKey, so
        // a null value shows up there as the text null.
        if (StringUtils.isNotEmpty(searchKey)) {
            params.put("keyword", searchKey);
        }
        RequestTaskWrapper wrapper = createRequestWithId(module, action, id);
        wrapper.params(params);
        // Returns the reply as a String for the caller to decode, like getMusicListRaw.
        wrapper.parse(false);
        wrapper.setCacheKey(buildCacheKey(module, action, id + "/" + searchKey));
        wrapper.setCacheMode(CacheMode.NO_CACHE);
        return HttpManager.getInstance().observe(wrapper, String.class);
    }

    public Observable<String> searchMusic(int page, int pageSize, String singerId, String searchKey, String voiceKey, SearchType searchType) {
        HashMap<String, String> params = new HashMap<>();
        params.put("currentPage", String.valueOf(page));
        params.put("pageSize", String.valueOf(pageSize));
        // searchType supplies the type value. actorNo is put in the map even when singerId is
        // null, while keyword and VoiceKeyword are added only when they are non-empty.
        params.put("type", searchType.getType());
        params.put("actorNo", singerId);
        if (StringUtils.isNotEmpty(searchKey)) {
            params.put("keyword", searchKey);
        }
        if (StringUtils.isNotEmpty(voiceKey)) {
            params.put("VoiceKeyword", voiceKey);
        }
        RequestTaskWrapper wrapper = createRequest("music", "search");
        wrapper.params(params);
        wrapper.parse(false);
        // The key joins type, searchKey and voiceKey with slashes, but NO_CACHE means no entry is
        // stored under it.
        wrapper.setCacheKey(buildCacheKey("music", "search", searchType.getType() + "/" + searchKey + "/" + voiceKey));
        wrapper.setCacheMode(CacheMode.NO_CACHE);
        return HttpManager.getInstance().observe(wrapper, String.class);
    }

    public Disposable getFavoriteSingers(String userUuid, int currentPage, int pageSize, ErrorReportingCallBack<CacheResult<SingerDetailBean>> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userUuid", userUuid);
        params.put("currentPage", String.valueOf(currentPage));
        params.put("pageSize", String.valueOf(pageSize));
        // type=2 sets this call apart from getFavoriteMusic, which uses the same endpoint with no
        // type. The key name listFavoritesSinger also differs from that method's listFavorites.
        params.put("type", "2");
        RequestTaskWrapper wrapper = createRequest("favorite", "listFavorites");
        wrapper.params(params);
        wrapper.setCacheKey(buildCacheKey("favorite", "listFavoritesSinger", null));
        wrapper.setCacheMode(CacheMode.NO_CACHE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Observable<SongListBean> getSongList(int currentPage, int pageSize) {
        // Calls the service's getFavoriteList with page and size. Schedulers are set, but
        // subscribing is left to the caller.
        return getApiService().getFavoriteList(currentPage, pageSize)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<String> getGroupedMusicList(String module, String action, String groupType, String id, int currentPage, int pageSize) {
        HashMap<String, String> params = new HashMap<>();
        // groupType is sent even when null or empty here, unlike getMusicListRaw, which leaves it
        // out.
        params.put("groupType", groupType);
        params.put("currentPage", String.valueOf(currentPage));
        params.put("pageSize", String.valueOf(pageSize));
        RequestTaskWrapper wrapper = createRequestWithId(module, action, id);
        wrapper.params(params);
        wrapper.parse(false);
        wrapper.setCacheKey(buildCacheKeyWithGroup(module, action, groupType, id));
        wrapper.setCacheMode(currentPage == 1 ? CacheMode.FIRSTREMOTE : CacheMode.NO_CACHE);
        return HttpManager.getInstance().observe(wrapper, String.class);
    }

    public Disposable getSingerDetail(String module, String action, String singerId, String order, int currentPage, int pageSize, String searchKey, ErrorReportingCallBack<CacheResult<SingerDetailBean>> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("currentPage", String.valueOf(currentPage));
        params.put("pageSize", String.valueOf(pageSize));
        if (StringUtils.isNotEmpty(searchKey)) {
            params.put("keyword", searchKey);
        }
        // order is sent as type only when it is non-empty. The singer id goes into the path query.
        if (StringUtils.isNotEmpty(order)) {
            params.put("type", order);
        }
        RequestTaskWrapper wrapper = createRequestWithId(module, action, singerId);
        wrapper.params(params);
        // The key joins singerId and searchKey: singer 7 with key ab ends in 7/ab, and a null
        // searchKey ends in 7/null. order is not part of the key, and only page 1 is cached.
        wrapper.setCacheKey(buildCacheKey(module, action, singerId + "/" + searchKey));
        wrapper.setCacheMode(currentPage == 1 ? CacheMode.FIRSTREMOTE : CacheMode.NO_CACHE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable getSingerCategory(String module, String action, String id, ErrorReportingCallBack<CacheResult<SingerCategoryBean>> callback) {
        RequestTaskWrapper wrapper = createRequestWithId(module, action, id);
        wrapper.setCacheKey(buildCacheKey(module, action, id));
        wrapper.setCacheMode(CacheMode.FIRSTREMOTE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable getSongItem(String musicId, ErrorReportingCallBack<MusicListInfoBean> callback) {
        RequestTaskWrapper wrapper = createRequestWithId("song", "item", musicId);
        // The key is a digest of a fixed path string plus musicId instead of a buildCacheKey
        // result, so it does not depend on the base URL. Under NO_CACHE it is not used for
        // storage.
        wrapper.setCacheKey(DigestUtils.digest("song/item/id/" + musicId));
        wrapper.setCacheMode(CacheMode.NO_CACHE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable deleteMessage(String messageId, int currentPage, int pageSize, ErrorReportingCallBack<MessageJsonDataBean> callback) {
        RequestTaskWrapper wrapper = createRequest("message", "deleteMsg");
        HashMap<String, String> params = new HashMap<>();
        // The message id is sent with the paging fields, and the callback receives a
        // MessageJsonDataBean.
        params.put("id", messageId);
        params.put("currentPage", String.valueOf(currentPage));
        params.put("pageSize", String.valueOf(pageSize));
        wrapper.params(params);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable getMessageAlbum(int currentPage, int pageSize, ErrorReportingCallBack<CacheResult<MessageJsonDataBean>> callback) {
        // The id is always home, giving message/album?id=home and a matching key. Every page uses
        // FIRSTREMOTE with this one key.
        RequestTaskWrapper wrapper = createRequestWithId("message", "album", "home");
        wrapper.setCacheKey(buildCacheKey("message", "album", "home"));
        wrapper.setCacheMode(CacheMode.FIRSTREMOTE);
        HashMap<String, String> params = new HashMap<>();
        params.put("currentPage", String.valueOf(currentPage));
        params.put("pageSize", String.valueOf(pageSize));
        wrapper.params(params);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable getMessage(String module, String action, String id, ErrorReportingCallBack<CacheResult<MessageBean>> callback) {
        RequestTaskWrapper wrapper = createRequestWithId(module, action, id);
        wrapper.setCacheKey(buildCacheKey(module, action, id));
        wrapper.setCacheMode(CacheMode.FIRSTREMOTE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable getProductDetail(String module, String action, String id, ErrorReportingCallBack<CacheResult<ProductDetailBean>> callback) {
        RequestTaskWrapper wrapper = createRequestWithId(module, action, id);
        wrapper.setCacheKey(buildCacheKey(module, action, id));
        wrapper.setCacheMode(CacheMode.FIRSTREMOTE);
        return HttpManager.getInstance().execute(wrapper, callback);
    }

    public Disposable reportMusicPlay(String param, String serialNo, long playTime) {
        // Bad input returns null instead of a Disposable, so callers must handle a null return.
        // playTime must be positive, and both strings must be non-empty.
        if (TextUtils.isEmpty(param) || TextUtils.isEmpty(serialNo) || playTime <= 0) {
            return null;
        }
        // Object values let playTime stay a long in the map passed to reportPlay.
        HashMap<String, Object> params = new HashMap<>();
        params.put("auid", param);
        params.put("serialNo", serialNo);
        params.put("playTime", playTime);
        return getApiService().reportPlay(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribeWith(new DisposableObserver<KaraokeData>() {
                    // Success is ignored and failures are only logged, so the caller gets no
                    // result either way.
                    @Override
                    public void onNext(@NonNull KaraokeData karaokeData) {

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Logger.i("reportMusicPlay failure:" + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public Disposable reportMusicRecord(String musicId) {
        RequestTaskWrapper wrapper = createRequest("music", "reportRecord");
        // musicId is sent as serialNo. executeWithoutCallback gives the caller no outcome.
        wrapper.params("serialNo", musicId);
        return HttpManager.getInstance().executeWithoutCallback(wrapper);
    }

    public Disposable getHtmlRes(String param, ErrorReportingCallBack<String> callback) {
        RequestTaskWrapper baseRequest = createRequest("html", "getRes");
        HashMap<String, String> params = new HashMap<>();
        params.put("param", param);
        baseRequest.params(params);
        // GET with NO_CACHE; param is sent as a query parameter named param.
        baseRequest.setHttpMethod(HttpMethod.GET);
        baseRequest.setCacheMode(CacheMode.NO_CACHE);
        return HttpManager.getInstance().execute(baseRequest, callback);
    }

    public Disposable getOperaCategories(ErrorReportingCallBack<CacheResult<List<OperaCategoryBean>>> callback) {
        // No cache mode is set, so the wrapper default applies. The callback receives the category
        // list inside a CacheResult.
        RequestTaskWrapper baseRequest = createGetRequest("opera/genre/list");
        baseRequest.setHttpMethod(HttpMethod.GET);
        return HttpManager.getInstance().execute(baseRequest, callback);
    }

    public Observable<ScreenSaverBean> getScreenSaver() {
        // Returns the service Observable with only the IO and main-thread schedulers added, so the
        // caller subscribes and handles errors.
        return apiService.getScreenSaver()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<MusicListInfoBean> getMusicListPage(String module, String action, String groupType, String id, int currentPage, int pageSize) {
        HashMap<String, String> params = new HashMap<>();
        // Builds the same request and cache key as getMusicListRaw but without parse(false), so
        // HttpManager parses the reply into MusicListInfoBean.
        if (!TextUtils.isEmpty(groupType)) {
            params.put("groupType", groupType);
        }
        params.put("currentPage", String.valueOf(currentPage));
        params.put("pageSize", String.valueOf(pageSize));
        RequestTaskWrapper wrapper = createRequestWithId(module, action, id);
        wrapper.params(params);
        wrapper.setCacheKey(TextUtils.isEmpty(groupType)
                ? buildCacheKey(module, action, id)
                : buildCacheKeyWithGroup(module, action, groupType, id));
        wrapper.setCacheMode(currentPage == 1 ? CacheMode.FIRSTREMOTE : CacheMode.NO_CACHE);
        return HttpManager.getInstance().observe(wrapper, MusicListInfoBean.class);
    }

    public Observable<PaymentPopupConfigBean> getPaymentPopupConfig() {
        // Calls the service's getHighSingPopup and delivers a PaymentPopupConfigBean on the main
        // thread once the caller subscribes.
        return apiService.getHighSingPopup()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    // ==================== 音乐收藏相关 ====================

    /**
     * 提交音乐收藏
     *
     * @param musicCollect 音乐收藏数据
     * @return Call<String>
     */
    public Call<String> submitMusicCollect(PostMusicCollect.MusicCollect musicCollect, int favoriteType, String operation) {
        PostMusicCollect collect = new PostMusicCollect(favoriteType, operation);
        // setFavoriteType(2) replaces the favoriteType given to the constructor, so this request
        // always carries 2 whatever the argument is.
        collect.setFavoriteType(2);
        collect.addMusicCollect(musicCollect);
        return apiService.favoriteMusic(collect);
    }


    /**
     * 提交收藏列表
     *
     * @param musicCollects 音乐收藏数据
     * @return Call<String>
     */
    public Call<String> submitCollectList(List<PostMusicCollect.MusicCollect> musicCollects, int favoriteType, String operation) {
        PostMusicCollect collect = new PostMusicCollect(favoriteType, operation);
        // The whole list is set through setSerialNos, and favoriteType stays as passed.
        collect.setSerialNos(musicCollects);
        return apiService.favoriteMusic(collect);
    }

    public Call<String> submitFavoriteCollect(PostMusicCollect.MusicCollect musicCollect, int favoriteType,  String operation) {
        PostMusicCollect collect = new PostMusicCollect(favoriteType, operation);
        // Set to 3 after construction, the same way submitMusicCollect sets 2, so the favoriteType
        // argument does not reach the request.
        collect.setFavoriteType(3);
        collect.addMusicCollect(musicCollect);
        return apiService.favoriteMusic(collect);
    }

    /**
     * 提交音乐收藏
     *
     * @param musicCollect 音乐收藏数据
     * @return Call<String>
     */
    public Call<String> submitMusicCollectNoType(PostMusicCollect.MusicCollect musicCollect, int favoriteType, String operation) {
        PostMusicCollect collect = new PostMusicCollect(favoriteType, operation);
        // Keeps the favoriteType passed in, unlike submitMusicCollect and submitFavoriteCollect.
        collect.addMusicCollect(musicCollect);
        return apiService.favoriteMusic(collect);
    }

    // ==================== 音乐不喜欢相关 ====================

    /**
     * 不喜欢
     */
    public Call<String> dislikeMusic(String serialNo,int operation) {
        // Wraps a single serialNo with the operation code. The returned Call is not run here.
        PostMusicDislike dislike = new PostMusicDislike(operation);
        dislike.addDislike(serialNo);
        return apiService.dislikeMusic(dislike);
    }

    // ==================== 推送确认相关 ====================

    /**
     * 推送确认回应
     *
     * @param executeStatus 执行状态
     * @param executeInfo   执行信息
     * @param topicId       话题ID
     * @return Call<String>
     */
    public Call<String> acknowledgePush(int executeStatus, Object executeInfo, String topicId) {
        // executeInfo is an Object placed in the body as given. The caller must execute the
        // returned Call.
        PostPushAck pushAck = new PostPushAck(executeStatus, executeInfo, topicId);
        return apiService.ackPush(pushAck);
    }

    // 上报播放信息，结果只写日志
    public Disposable reportPlayInfo(ReportObjTool.Type reportType, MusicUploadBean bean) {
        // The report type's typeName is the second argument to uploadMusicRecord.
        return getApiService().uploadMusicRecord(bean, reportType.typeName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribeWith(new DisposableObserver<KaraokeData>() {
                    @Override
                    public void onNext(@NonNull KaraokeData data) {
                        // data is non-null here because RxJava 2 never delivers null to onNext.
                        // Its message is logged under the reportPlayInfo2 tag.
                        Logger.t("reportPlayInfo2").i( data.getMsg());
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        ApiException exception = ApiException.handleException(e);
                        // handleException is used only to get a message and code for the log line.
                        // Nothing is rethrown or reported to the caller.
                        Logger.t("reportPlayInfo2").i( "failure:" + exception.getMessage() + ", code:" + exception.getCode());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
