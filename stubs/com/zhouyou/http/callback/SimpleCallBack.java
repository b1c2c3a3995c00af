package com.zhouyou.http.callback;

/**
 * Stand-in for RxEasyHttp's SimpleCallBack (com.zhouyou.http, not served by a registry): a
 * callback whose start and completion need no handling.
 */
public abstract class SimpleCallBack<T> extends CallBack<T> {
    @Override
    public void onStart() {
    }

    @Override
    public void onCompleted() {
    }
}
