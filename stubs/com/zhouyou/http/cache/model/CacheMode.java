package com.zhouyou.http.cache.model;

/**
 * Stand-in for RxEasyHttp's cache modes (com.zhouyou.http, not served by a registry): only the
 * modes this project uses. NO_CACHE: network only. FIRSTREMOTE: network, the cache when the
 * network fails. CACHEANDREMOTEDISTINCT: the cache first, then the network when its data differs.
 */
public enum CacheMode {
    NO_CACHE, FIRSTREMOTE, CACHEANDREMOTEDISTINCT
}
