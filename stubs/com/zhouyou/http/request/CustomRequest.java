package com.zhouyou.http.request;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;
import com.zhouyou.http.EasyHttp;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Stand-in for RxEasyHttp's custom() request (com.zhouyou.http, not served by a registry): a
 * Retrofit on the shared OkHttp client. Bodies are read and written with fastjson; a String result
 * gets the body text as it is; interfaces may return RxJava2 types. As Retrofit does on a device, a
 * Call's callbacks run on the main thread.
 */
public class CustomRequest {
    private String baseUrl;

    public CustomRequest baseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public Retrofit build() {
        return new Retrofit.Builder()
                .baseUrl(baseUrl != null ? baseUrl : EasyHttp.getBaseUrl())
                .client(EasyHttp.getOkHttpClient())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(Retrofit2ConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }
}
