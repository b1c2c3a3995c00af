/*
 * Collects everything needed for one HTTP call as a task. It starts from EasyHttp's global
 * settings, and chained setters let callers change the URL, method, headers, params, cookies,
 * cache and retry values. build() turns that state into a GET, POST, DELETE or PUT request object.
 * enqueue() stores the callback and hands the task to an HttpClient. The subscription and
 * observable are kept through setSubscription and setObservable, and cancel() disposes the stored
 * subscription through EasyHttp.
 */
package com.calnovo.sdk.http.model;

import android.content.Context;
import android.text.TextUtils;

import com.calnovo.sdk.util.UniqueIdGenerator;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.cache.model.CacheMode;
import com.zhouyou.http.callback.CallBack;
import com.zhouyou.http.model.HttpHeaders;
import com.zhouyou.http.model.HttpParams;
import com.zhouyou.http.request.BaseRequest;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Cache;
import okhttp3.Cookie;
import okhttp3.HttpUrl;

import sdk.core.lib.http.HttpClient;
import sdk.core.lib.http.request.DeleteRequest;
import sdk.core.lib.http.request.GetRequest;
import sdk.core.lib.http.request.PostRequest;
import sdk.core.lib.http.request.PutRequest;
import sdk.core.lib.task.BaseTask;

/**
 * The id and the canceled flag that this class reads and sets belong to BaseTask.
 */
public class RequestTaskWrapper extends BaseTask {
    protected Context context;
    protected String baseUrl;
    protected Cache cache = null;
    protected CacheMode cacheMode = CacheMode.NO_CACHE;
    protected String cacheKey;
    /**
     * -1 is also what setCacheTime stores for any negative input; the constructor replaces this
     * default with the global cache time.
     */
    protected long cacheTime = -1L;
    protected int retryCount;
    protected int retryDelay;
    protected int retryIncreaseDelay;
    protected boolean isSyncRequest;
    protected HttpHeaders headers = new HttpHeaders();
    protected HttpParams params = new HttpParams();
    protected List<Cookie> cookies = new ArrayList<>();
    /**
     * Parsed form of baseUrl, used only to supply the cookie domain in addCookie(name, val); stays
     * null while no non-empty base URL has been set.
     */
    protected HttpUrl httpUrl;
    protected HttpMethod mHttpMethod = HttpMethod.POST;
    /**
     * Passed to the built request's parse(); true unless changed through parse(boolean).
     */
    private boolean parse = true;
    protected String url;
    private CallBack mListener;
    private Disposable mSubscription;
    private Observable mObservable;
    /**
     * Last request made by build(); getBaseRequest() creates it on first use if none exists.
     */
    private BaseRequest mBaseRequest;

    /**
     * Every default is copied from EasyHttp's global settings at construction, so later changes to
     * those globals do not reach a task that already exists.
     */
    public RequestTaskWrapper(String url) {
        this.url = url;
        context = EasyHttp.getContext();
        EasyHttp easyHttp = EasyHttp.getInstance();
        baseUrl = EasyHttp.getBaseUrl();
        if (!TextUtils.isEmpty(baseUrl)) {
            httpUrl = HttpUrl.parse(baseUrl);
        }
        cacheMode = EasyHttp.getCacheMode();
        cacheTime = EasyHttp.getCacheTime();
        retryCount = EasyHttp.getRetryCount();
        retryDelay = EasyHttp.getRetryDelay();
        retryIncreaseDelay = EasyHttp.getRetryIncreaseDelay();
        cache = EasyHttp.getHttpCache();

        //添加公共请求参数
        String acceptLanguage = HttpHeaders.getAcceptLanguage();
        // Accept-Language and User-Agent are added only when the platform supplies a non-empty
        // value, so an empty string never becomes a header.
        if (!TextUtils.isEmpty(acceptLanguage))
            headers("Accept-Language", acceptLanguage);
        String userAgent = HttpHeaders.getUserAgent();
        if (!TextUtils.isEmpty(userAgent))
            headers("User-Agent", userAgent);

        // Global common params and headers are merged into this task's own containers; a null from
        // EasyHttp means there is nothing to add.
        if (easyHttp.getCommonParams() != null){
            params.put(easyHttp.getCommonParams());
        }
        if (easyHttp.getCommonHeaders() != null){
            headers.put(easyHttp.getCommonHeaders());
        }
        // The id is the URL followed by a colon and a generated suffix, e.g. url "user/info" gives
        // an id starting with "user/info:".
        setId(url+":"+ UniqueIdGenerator.generate());
    }

    public RequestTaskWrapper addCookie(String name, String val) {
        // The cookie domain comes from httpUrl's host, so a non-empty base URL must already have
        // been parsed in the constructor or in setBaseUrl.
        cookies.add(new Cookie.Builder().name(name).value(val).domain(httpUrl.host()).build());
        return this;
    }

    public RequestTaskWrapper addCookie(Cookie cookies) {
        this.cookies.add(cookies);
        return this;
    }

    /**
     * Appends to the cookies already collected; nothing is removed or deduplicated.
     */
    public RequestTaskWrapper addCookies(List<Cookie> cookies) {
        this.cookies.addAll(cookies);
        return this;
    }

    /**
     * Creates a new request on every call and replaces mBaseRequest, copying the current settings
     * onto it; a setting changed after a build reaches the request only when build() runs again.
     */
    public BaseRequest build(){
         if (HttpMethod.GET == getHttpMethod()){
             mBaseRequest = new GetRequest(url);
         }else if (HttpMethod.POST == getHttpMethod()){
             mBaseRequest = new PostRequest(url);
         }else if (HttpMethod.DELETE == getHttpMethod()){
             mBaseRequest = new DeleteRequest(url);
         }else if (HttpMethod.PUT == getHttpMethod()){
             mBaseRequest = new PutRequest(url);
         }
         // The same chain is applied whatever request type was chosen, so every HTTP method gets
         // identical cache, retry, header, param and cookie configuration.
         mBaseRequest.okCache(cache).cacheMode(cacheMode).cacheTime(cacheTime).cacheKey(cacheKey).baseUrl(baseUrl)
                    .retryCount(retryCount).retryDelay(retryDelay).retryIncreaseDelay(retryIncreaseDelay).syncRequest(isSyncRequest)
                    .headers(headers).params(params).addCookies(cookies).parse(parse);
        return mBaseRequest;
    }

    /**
     * Does nothing until a subscription has been stored, or after an earlier cancel succeeded; the
     * flag is set only after EasyHttp disposes the subscription, so repeated calls dispose it
     * once.
     */
    @Override
    public void cancel() {
        if (mSubscription == null){
            return;
        }
        if (isCanceled()){
            return;
        }
        EasyHttp.cancelSubscription(mSubscription);
        setCanceled(true);
    }

    /**
     * The callback is stored before execute is called, so it is already on the task when
     * httpClient.execute receives it; the returned Disposable is whatever execute returns.
     */
    public <T> Disposable enqueue(HttpClient httpClient,CallBack<T> listener) {
        setListener(listener);
        return  httpClient.execute(this);
    }

    public BaseRequest getBaseRequest() {
        // Builds only when no request exists yet; after that the same object is returned until
        // build() is called again.
        if (null == mBaseRequest) {
            build();
        }
        return mBaseRequest;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public CacheMode getCacheMode() {
        return cacheMode;
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public HttpHeaders getHttpHeaders() {
        return headers;
    }

    public HttpMethod getHttpMethod() {
        return mHttpMethod;
    }

    public HttpParams getHttpParams() {
        return params;
    }

    public <T> CallBack<T> getListener() {
        return mListener;
    }

    public Observable getObservable() {
        return mObservable;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getRetryDelay() {
        return retryDelay;
    }

    public int getRetryIncreaseDelay() {
        return retryIncreaseDelay;
    }

    public Disposable getSubscription() {
        return mSubscription;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Merges into the existing set and keeps the constructor's defaults; call removeAllHeaders()
     * first to start from an empty set.
     */
    public RequestTaskWrapper headers(HttpHeaders headers) {
        this.headers.put(headers);
        return this;
    }

    public RequestTaskWrapper headers(String key, String val) {
        headers.put(key, val);
        return this;
    }

    public boolean isSyncRequest() {
        return isSyncRequest;
    }

    /**
     * Like headers(), these overloads add to the params already present, including the global
     * common params.
     */
    public RequestTaskWrapper params(HttpParams params) {
        this.params.put(params);
        return this;
    }

    public RequestTaskWrapper params(String key, String val) {
        params.put(key, val);
        return this;
    }

    public RequestTaskWrapper params(Map<String, String> params) {
        this.params.put(params);
        return this;
    }

    public RequestTaskWrapper parse(boolean parse) {
        this.parse = parse;
        return this;
    }

    /**
     * Also drops the Accept-Language, User-Agent and common headers that the constructor added.
     */
    public RequestTaskWrapper removeAllHeaders() {
        headers.clear();
        return this;
    }

    public RequestTaskWrapper removeAllParams() {
        params.clear();
        return this;
    }

    public RequestTaskWrapper removeHeader(String key) {
        headers.remove(key);
        return this;
    }

    public RequestTaskWrapper removeParam(String key) {
        params.remove(key);
        return this;
    }

    /**
     * httpUrl is reparsed only for a non-empty value; setting an empty base URL leaves the
     * previous httpUrl, and so its host, in place for addCookie.
     */
    public RequestTaskWrapper setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        if (!TextUtils.isEmpty(baseUrl)) {
            httpUrl = HttpUrl.parse(baseUrl);
        }
        return this;
    }

    public RequestTaskWrapper setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
        return this;
    }

    public RequestTaskWrapper setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return this;
    }

    public RequestTaskWrapper setCacheTime(long cacheTime) {
        // Any negative time becomes -1, e.g. -30 is stored as -1, while 0 and positive values are
        // kept as given.
        if (cacheTime <= -1) cacheTime = -1L;
        this.cacheTime = cacheTime;
        return this;
    }

    public RequestTaskWrapper setHttpMethod(HttpMethod httpMethod) {
        this.mHttpMethod = httpMethod;
        return this;
    }

    public <T> RequestTaskWrapper setListener(CallBack<T> listener) {
        this.mListener = listener;
        return this;
    }

    public RequestTaskWrapper setObservable(Observable observable) {
        this.mObservable = observable;
        return this;
    }

    public RequestTaskWrapper setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public RequestTaskWrapper setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
        return this;
    }

    public RequestTaskWrapper setRetryIncreaseDelay(int retryIncreaseDelay) {
        this.retryIncreaseDelay = retryIncreaseDelay;
        return this;
    }

    /**
     * Holds the subscription that cancel() later disposes; while this is null, cancel() returns at
     * once.
     */
    public RequestTaskWrapper setSubscription(Disposable subscription) {
        this.mSubscription = subscription;
        return this;
    }

    /**
     * Sets the flag that build() passes to syncRequest().
     */
    public RequestTaskWrapper setSyscRequest(boolean isSync) {
        this.isSyncRequest = isSync;
        return this;
    }

    public RequestTaskWrapper setUrl(String url) {
        this.url = url;
        return this;
    }
}
