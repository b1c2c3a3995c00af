package com.zhouyou.http.callback;

import com.zhouyou.http.exception.ApiException;

/**
 * Stand-in for RxEasyHttp's request callback (com.zhouyou.http, not served by a registry). T is
 * the type the response's data is parsed into; a CacheResult&lt;X&gt; also says whether it came
 * from the cache.
 */
public abstract class CallBack<T> {
    public abstract void onStart();

    public abstract void onCompleted();

    public abstract void onError(ApiException e);

    public abstract void onSuccess(T t);
}
