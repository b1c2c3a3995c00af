package com.zhouyou.http.exception;

import com.alibaba.fastjson.JSONException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Stand-in for RxEasyHttp's ApiException (com.zhouyou.http, not served by a registry). The code is
 * the server's status for an answer whose status is not 1, or one of the local codes below for a
 * failure on this side (1009 = the server could not be reached).
 */
public class ApiException extends Exception {
    public static final int UNKNOWN = 1000;
    public static final int PARSE_ERROR = 1001;
    public static final int NETWORK_ERROR = 1002;
    public static final int HTTP_ERROR = 1003;
    public static final int TIMEOUT_ERROR = 1005;
    public static final int NULL_DATA = 1006;
    public static final int CONNECT_ERROR = 1009;

    private final int code;

    public ApiException(Throwable throwable, int code) {
        super(throwable.getMessage(), throwable);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ApiException handleException(Throwable e) {
        if (e instanceof ApiException) {
            return (ApiException) e;
        }
        int code;
        if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof NoRouteToHostException) {
            code = CONNECT_ERROR;
        } else if (e instanceof SocketTimeoutException) {
            code = TIMEOUT_ERROR;
        } else if (e instanceof IOException) {
            code = NETWORK_ERROR;
        } else if (e instanceof retrofit2.HttpException) {
            code = HTTP_ERROR;
        } else if (e instanceof JSONException || e instanceof ClassCastException) {
            code = PARSE_ERROR;
        } else {
            code = UNKNOWN;
        }
        return new ApiException(e, code);
    }
}
