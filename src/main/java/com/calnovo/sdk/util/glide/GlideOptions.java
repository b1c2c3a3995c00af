/*
 * Holds one shared set of Glide request settings and turns them into a new RequestOptions each
 * time createRequestOptions is called. The options are rebuilt from the fields on every call, so a
 * later setDiskCacheStrategy affects only requests created after it.
 */
package com.calnovo.sdk.util.glide;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class GlideOptions {
    private static volatile GlideOptions instance;
    private boolean skipMemoryCache = false;
    /**
     * PREFER_RGB_565 asks for two bytes per pixel with no alpha, half the memory of ARGB_8888, and
     * Glide may fall back where it cannot honour it.
     */
    private DecodeFormat format = DecodeFormat.PREFER_RGB_565;
    //DiskCacheStrategy.none: 表示不缓存任何内容。
    //DiskCacheStrategy.data: 表示只缓存原始图片。
    //DiskCacheStrategy.resource: 表示只缓存转换过后的图片。
    //DiskCacheStrategy.all : 表示既缓存原始图片，也缓存转换过后的图片。
    //DiskCacheStrategy.automatic: 表示让Glide根据图片资源智能地选择使用哪一种缓存策略（默认选项）
    private DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.ALL;

    private GlideOptions() {
    }

    /**
     * Double-checked locking: the volatile field makes the fully built instance visible to threads
     * that skip the lock.
     */
    public static GlideOptions getInstance() {
        if (instance == null) {
            synchronized (GlideOptions.class){
                if (instance == null){
                    instance = new GlideOptions();
                }
            }
        }
        return instance;
    }


    /**
     * A new object per call lets callers chain more settings onto the result without changing what
     * other callers get.
     */
    public RequestOptions createRequestOptions() {
        return new RequestOptions()
                .diskCacheStrategy(diskCacheStrategy)
                .skipMemoryCache(skipMemoryCache)
                .format(format);
    }

    public void setDiskCacheStrategy(DiskCacheStrategy strategy){
        diskCacheStrategy = strategy;
    }

    public boolean isSkipMemoryCache(){
        return skipMemoryCache;
    }

}
