package com.zhouyou.http.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in for RxEasyHttp's Utils (com.zhouyou.http, not served by a registry): close only.
 */
public class Utils {
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
