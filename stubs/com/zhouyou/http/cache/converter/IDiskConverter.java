package com.zhouyou.http.cache.converter;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;

/**
 * Stand-in for RxEasyHttp's disk cache converter interface (com.zhouyou.http, not served by a
 * registry): turns a cached object into bytes and back.
 */
public interface IDiskConverter {
    <T> T load(InputStream source, Type type);

    boolean writer(OutputStream sink, Object data);
}
