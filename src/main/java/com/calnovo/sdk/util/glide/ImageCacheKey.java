/*
 * Glide disk cache key made of a url and a signature key; the digest, equals and hashCode all use
 * the same two parts, so equal keys find the same cache entry.
 */
package com.calnovo.sdk.util.glide;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * Disk cache key of a pre-cached image: the url it will be asked under plus a signature.
 */
public class ImageCacheKey implements Key {
    private final String url;
    private final Key signature;

    public ImageCacheKey(String url, Key signature) {
        this.url = url;
        this.signature = signature;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The url goes into the digest before the signature, and every cached image's key depends
        // on this order, so changing it would stop existing entries from being found.
        messageDigest.update(url.getBytes(CHARSET));
        signature.updateDiskCacheKey(messageDigest);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ImageCacheKey)) {
            return false;
        }
        ImageCacheKey other = (ImageCacheKey) o;
        return url.equals(other.url) && signature.equals(other.signature);
    }

    @Override
    public int hashCode() {
        return 31 * url.hashCode() + signature.hashCode();
    }
}
