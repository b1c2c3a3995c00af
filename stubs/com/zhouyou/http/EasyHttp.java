package com.zhouyou.http;

import android.app.Application;
import android.content.Context;

import com.zhouyou.http.cache.RxCache;
import com.zhouyou.http.cache.converter.IDiskConverter;
import com.zhouyou.http.cache.model.CacheMode;
import com.zhouyou.http.model.HttpHeaders;
import com.zhouyou.http.model.HttpParams;
import com.zhouyou.http.request.CustomRequest;

import io.reactivex.disposables.Disposable;

import java.io.File;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * Stand-in for RxEasyHttp's EasyHttp (com.zhouyou.http, not served by a registry): the global
 * settings every request starts from (base URL, cache mode and time, retries, common headers and
 * parameters), the one OkHttp client that all calls share, the disk cache, and the Retrofit builder
 * behind custom(). The app sets it up once through init(Application) and the setters.
 */
public final class EasyHttp {
    private static Application sContext;
    private static volatile EasyHttp sInstance;

    private String baseUrl;
    private CacheMode cacheMode = CacheMode.NO_CACHE;
    private long cacheTime = -1;
    private int retryCount = 3;
    private int retryDelay = 500;
    private int retryIncreaseDelay = 0;
    private Cache httpCache;
    private final HttpParams commonParams = new HttpParams();
    private final HttpHeaders commonHeaders = new HttpHeaders();
    private final OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
    private OkHttpClient okHttpClient;
    private IDiskConverter diskConverter;
    private RxCache rxCache;

    private EasyHttp() {
    }

    public static void init(Application app) {
        sContext = app;
    }

    public static EasyHttp getInstance() {
        if (sInstance == null) {
            synchronized (EasyHttp.class) {
                if (sInstance == null) {
                    sInstance = new EasyHttp();
                }
            }
        }
        return sInstance;
    }

    public static Context getContext() {
        return sContext;
    }

    public EasyHttp setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    /** Interceptors added after the first request has run do not reach the shared client. */
    public EasyHttp addInterceptor(Interceptor interceptor) {
        okHttpBuilder.addInterceptor(interceptor);
        return this;
    }

    /** The disk cache is opened anew with this converter. */
    public EasyHttp setCacheDiskConverter(IDiskConverter converter) {
        synchronized (EasyHttp.class) {
            this.diskConverter = converter;
            this.rxCache = null;
        }
        return this;
    }

    public static String getBaseUrl() {
        return getInstance().baseUrl;
    }

    public static CacheMode getCacheMode() {
        return getInstance().cacheMode;
    }

    public static long getCacheTime() {
        return getInstance().cacheTime;
    }

    public static int getRetryCount() {
        return getInstance().retryCount;
    }

    public static int getRetryDelay() {
        return getInstance().retryDelay;
    }

    public static int getRetryIncreaseDelay() {
        return getInstance().retryIncreaseDelay;
    }

    public static Cache getHttpCache() {
        return getInstance().httpCache;
    }

    public HttpParams getCommonParams() {
        return commonParams;
    }

    public HttpHeaders getCommonHeaders() {
        return commonHeaders;
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        EasyHttp easyHttp = getInstance();
        if (easyHttp.okHttpClient == null) {
            easyHttp.okHttpClient = easyHttp.okHttpBuilder.build();
        }
        return easyHttp.okHttpClient;
    }

    /** The disk cache lives in the app's cache folder, or the temp folder before init. */
    public static synchronized RxCache getRxCache() {
        EasyHttp easyHttp = getInstance();
        if (easyHttp.rxCache == null) {
            File root = sContext != null ? sContext.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
            easyHttp.rxCache = new RxCache(new File(root, "data-cache"), easyHttp.diskConverter);
        }
        return easyHttp.rxCache;
    }

    public static void cancelSubscription(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    public static CustomRequest custom() {
        return new CustomRequest();
    }
}
