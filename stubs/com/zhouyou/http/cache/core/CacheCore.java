package com.zhouyou.http.cache.core;

import com.alibaba.fastjson.JSON;
import com.zhouyou.http.cache.converter.IDiskConverter;
import com.zhouyou.http.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for RxEasyHttp's CacheCore (com.zhouyou.http, not served by a registry): one file per
 * cache key (named by the key's MD5) in one folder, written and read through the disk converter
 * (plain JSON when none is set).
 */
public class CacheCore {
    private final File directory;
    private final IDiskConverter converter;

    public CacheCore(File directory, IDiskConverter converter) {
        this.directory = directory;
        this.converter = converter != null ? converter : new IDiskConverter() {
            @Override
            public <T> T load(InputStream source, Type type) {
                try {
                    return JSON.parseObject(source, StandardCharsets.UTF_8, type);
                } catch (IOException e) {
                    return null;
                } finally {
                    Utils.close(source);
                }
            }

            @Override
            public boolean writer(OutputStream sink, Object data) {
                try {
                    sink.write(JSON.toJSONString(data).getBytes(StandardCharsets.UTF_8));
                    return true;
                } catch (IOException e) {
                    return false;
                } finally {
                    Utils.close(sink);
                }
            }
        };
    }

    private File file(String key) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            return new File(directory, String.format("%032x", new BigInteger(1, md5)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized boolean containsKey(String key) {
        return file(key).isFile();
    }

    public synchronized boolean save(String key, Object value) {
        directory.mkdirs();
        File file = file(key);
        try {
            return converter.writer(new FileOutputStream(file), value);
        } catch (IOException e) {
            return false;
        }
    }

    /** Returns null when there is no entry, when it is older than cacheTime seconds (-1 = never
     * too old) or when it cannot be read. */
    public synchronized <T> T load(String key, Type type, long cacheTime) {
        File file = file(key);
        if (!file.isFile()) {
            return null;
        }
        if (cacheTime > -1 && file.lastModified() + cacheTime * 1000 < System.currentTimeMillis()) {
            file.delete();
            return null;
        }
        try {
            return converter.load(new FileInputStream(file), type);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
