package com.zhouyou.http.body;

/**
 * Stand-in for RxEasyHttp's upload progress listener (com.zhouyou.http, not served by a registry).
 */
public interface ProgressResponseCallBack {
    void onResponseProgress(long bytesWritten, long contentLength, boolean done);
}
