package com.zhouyou.http.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.cache.core.CacheCore;
import com.zhouyou.http.cache.model.CacheMode;
import com.zhouyou.http.cache.model.CacheResult;
import com.zhouyou.http.callback.CallBack;
import com.zhouyou.http.exception.ApiException;
import com.zhouyou.http.model.HttpHeaders;
import com.zhouyou.http.model.HttpParams;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stand-in for RxEasyHttp's BaseRequest (com.zhouyou.http, not served by a registry): one request
 * to baseUrl + url on the shared OkHttp client. GET and DELETE send the parameters in the query,
 * the others as a form body (see {@link #createBody()}). An answer is the envelope
 * {status, msg, data}: status 1 hands on data parsed into the asked type, any other status fails
 * with ApiException(status, msg); with parse(false) the body text is handed on as it is. With a
 * cache key and a cache mode other than NO_CACHE the data is kept in EasyHttp's disk cache.
 * Results arrive on the main thread unless the request is synchronous.
 */
public abstract class BaseRequest {
    protected final String url;
    private final String method;
    protected String baseUrl;
    protected Cache okCache;
    protected CacheMode cacheMode = CacheMode.NO_CACHE;
    protected long cacheTime = -1;
    protected String cacheKey;
    protected int retryCount;
    protected int retryDelay;
    protected int retryIncreaseDelay;
    protected boolean syncRequest;
    protected final HttpHeaders headers = new HttpHeaders();
    protected final HttpParams params = new HttpParams();
    protected final List<Cookie> cookies = new ArrayList<>();
    protected boolean parse = true;

    /**
     * Only url and method are set here, so baseUrl stays null, retryCount 0, the cache mode
     * NO_CACHE, and the headers and parameters empty. RxEasyHttp's BaseRequest constructor instead
     * copies EasyHttp's base URL, retry, cache and OkHttp cache settings, its common headers and
     * parameters, and default Accept-Language and User-Agent headers.
     */
    protected BaseRequest(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public BaseRequest okCache(Cache cache) {
        this.okCache = cache;
        return this;
    }

    public BaseRequest cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return this;
    }

    public BaseRequest cacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
        return this;
    }

    public BaseRequest cacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
        return this;
    }

    public BaseRequest baseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public BaseRequest retryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public BaseRequest retryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
        return this;
    }

    public BaseRequest retryIncreaseDelay(int retryIncreaseDelay) {
        this.retryIncreaseDelay = retryIncreaseDelay;
        return this;
    }

    public BaseRequest syncRequest(boolean syncRequest) {
        this.syncRequest = syncRequest;
        return this;
    }

    public BaseRequest headers(HttpHeaders headers) {
        this.headers.put(headers);
        return this;
    }

    public BaseRequest params(HttpParams params) {
        this.params.put(params);
        return this;
    }

    public BaseRequest addCookies(List<Cookie> cookies) {
        this.cookies.addAll(cookies);
        return this;
    }

    public BaseRequest parse(boolean parse) {
        this.parse = parse;
        return this;
    }

    /** The body of a POST or PUT: the parameters as a form. */
    protected RequestBody createBody() {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.urlParamsMap.entrySet()) {
            form.add(entry.getKey(), entry.getValue());
        }
        return form.build();
    }

    protected Request createRequest() {
        HttpUrl base = baseUrl == null ? null : HttpUrl.parse(baseUrl);
        HttpUrl full = base != null ? base.resolve(url) : HttpUrl.parse(url);
        if (full == null) {
            throw new IllegalArgumentException("not a URL: " + baseUrl + url);
        }
        Request.Builder builder = new Request.Builder();
        if ("GET".equals(method) || "DELETE".equals(method)) {
            HttpUrl.Builder urlBuilder = full.newBuilder();
            for (Map.Entry<String, String> entry : params.urlParamsMap.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            builder.url(urlBuilder.build()).method(method, null);
        } else {
            builder.url(full).method(method, createBody());
        }
        for (Map.Entry<String, String> entry : headers.headersMap.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        if (!cookies.isEmpty()) {
            StringBuilder cookie = new StringBuilder();
            for (Cookie c : cookies) {
                cookie.append(cookie.length() == 0 ? "" : "; ").append(c.name()).append('=').append(c.value());
            }
            builder.header("Cookie", cookie.toString());
        }
        return builder.build();
    }

    /** One network call, cancelled when the request is disposed: the data of the envelope parsed into dataType (null when absent). */
    private Object fetch(Type dataType, ObservableEmitter<?> emitter) throws Exception {
        OkHttpClient client = EasyHttp.getOkHttpClient();
        if (okCache != null) {
            client = client.newBuilder().cache(okCache).build();
        }
        Call call = client.newCall(createRequest());
        emitter.setCancellable(call::cancel);
        try (Response response = call.execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful()) {
                throw new ApiException(new Throwable("HTTP " + response.code() + " " + response.message()), ApiException.HTTP_ERROR);
            }
            String text = body == null ? "" : body.string();
            if (!parse) {
                return text;
            }
            JSONObject envelope = JSON.parseObject(text);
            if (envelope == null) {
                throw new ApiException(new Throwable("empty answer"), ApiException.PARSE_ERROR);
            }
            int status = envelope.getIntValue("status");
            if (status != 1) {
                throw new ApiException(new Throwable(envelope.getString("msg")), status);
            }
            String data = envelope.getString("data");
            return data == null || dataType == String.class ? data : JSON.parseObject(data, dataType);
        }
    }

    /** The results of this request by its cache mode, each with its data (which may be null). */
    public Observable<CacheResult<Object>> toObservable(Type dataType) {
        CacheCore cache = EasyHttp.getRxCache().getCacheCore();
        boolean cached = cacheKey != null && cacheMode != CacheMode.NO_CACHE;
        AtomicInteger tries = new AtomicInteger();
        Observable<CacheResult<Object>> remote = Observable.<CacheResult<Object>>create(emitter -> {
            try {
                Object data = fetch(dataType, emitter);
                if (cached && data != null) {
                    cache.save(cacheKey, data);
                }
                emitter.onNext(new CacheResult<>(false, data));
                emitter.onComplete();
            } catch (Exception e) {
                emitter.tryOnError(e); // dropped once disposed, as a disposed call's error is
            }
        }).retryWhen(errors -> errors.flatMap(e -> e instanceof IOException && tries.incrementAndGet() <= retryCount
                ? Observable.timer(retryDelay + (tries.get() - 1L) * retryIncreaseDelay, TimeUnit.MILLISECONDS)
                : Observable.error(e)));
        if (!cached) {
            return remote;
        }
        return Observable.defer(() -> {
            Object local = cache.load(cacheKey, dataType, cacheTime);
            if (local == null) {
                return remote;
            }
            CacheResult<Object> fromCache = new CacheResult<>(true, local);
            if (cacheMode == CacheMode.FIRSTREMOTE) {
                return remote.onErrorReturnItem(fromCache);
            }
            String localJson = JSON.toJSONString(local);
            return Observable.just(fromCache).concatWith(remote.filter(r -> !localJson.equals(JSON.toJSONString(r.data))));
        });
    }

    private <R> Observable<R> schedule(Observable<R> observable) {
        return syncRequest ? observable
                : observable.subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /** The data as clazz; data that the server left out fails, except as a String (""). */
    public <T> Observable<T> execute(Class<T> clazz) {
        return schedule(toObservable(clazz).map(result -> {
            if (result.data == null && clazz != String.class) {
                throw new ApiException(new Throwable("data is null"), ApiException.NULL_DATA);
            }
            return clazz.cast(result.data == null ? "" : result.data);
        }));
    }

    /**
     * Hands each result to callBack (which may be null), typed by its class's type argument: a
     * CacheResult&lt;X&gt; gets the whole result, any other type the data alone (null when absent).
     */
    @SuppressWarnings("unchecked")
    public <T> Disposable execute(CallBack<T> callBack) {
        Type type = callBack == null ? String.class : resultType(callBack.getClass());
        boolean wantsCacheResult = type instanceof ParameterizedType
                && ((ParameterizedType) type).getRawType() == CacheResult.class;
        Type dataType = wantsCacheResult ? ((ParameterizedType) type).getActualTypeArguments()[0] : type;
        if (callBack != null) {
            callBack.onStart();
        }
        return schedule(toObservable(dataType)).subscribe(result -> {
            if (callBack != null) {
                callBack.onSuccess((T) (wantsCacheResult ? result : result.data));
            }
        }, e -> {
            if (callBack != null) {
                callBack.onError(ApiException.handleException(e));
            }
        }, () -> {
            if (callBack != null) {
                callBack.onCompleted();
            }
        });
    }

    private static Type resultType(Class<?> callBackClass) {
        for (Class<?> c = callBackClass; c != null && c != Object.class; c = c.getSuperclass()) {
            Type superType = c.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                Type argument = ((ParameterizedType) superType).getActualTypeArguments()[0];
                if (argument instanceof Class || argument instanceof ParameterizedType) {
                    return argument;
                }
            }
        }
        return String.class;
    }
}
