package com.zhouyou.http.cache;

import com.zhouyou.http.cache.converter.IDiskConverter;
import com.zhouyou.http.cache.core.CacheCore;

import java.io.File;

/**
 * Stand-in for RxEasyHttp's RxCache (com.zhouyou.http, not served by a registry): holds the disk
 * cache that requests with a cache key read and write.
 */
public class RxCache {
    private final CacheCore cacheCore;

    public RxCache(File directory, IDiskConverter converter) {
        cacheCore = new CacheCore(directory, converter);
    }

    public CacheCore getCacheCore() {
        return cacheCore;
    }
}
