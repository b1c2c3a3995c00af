/*
 * Reads and writes the HTTP library's disk cache as JSON text encrypted with the native EPG data
 * key: load decrypts and parses with fastjson, writer serializes and encrypts. Both close their
 * stream in finally and report failure as null or false instead of throwing.
 */
package cn.calnovo.karaoke.box.api.cache;

import com.orhanobut.logger.Logger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.calnovo.ndk.CalnovoEncrypt;
import com.calnovo.sdk.util.CipherUtils;
import com.calnovo.sdk.util.StreamUtils;
import com.zhouyou.http.cache.converter.IDiskConverter;
import com.zhouyou.http.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;

/**
 * 以加密的JSON文本读写磁盘缓存
 */
public class EncryptedJsonConverter implements IDiskConverter {

    @Override
    public <T> T load(InputStream source, Type type) {
        try {
            String jsonStr = StreamUtils.readString(source);
            // Must use the same key as writer; entries that fail to read or parse make load return
            // null.
            jsonStr = CipherUtils.decrypt(jsonStr, CalnovoEncrypt.getEpgdataKey());
            return JSON.parseObject(jsonStr, type);
        } catch (JsonIOException | JsonSyntaxException | JSONException e) {
            Logger.d(e.toString());
        } catch (IOException e) {
            Logger.d(e.toString());
        } finally {
            Utils.close(source);
        }
        return null;
    }

    @Override
    public boolean writer(OutputStream sink, Object data) {
        try {
            String beanStr = JSON.toJSONString(data);
            beanStr = CipherUtils.encrypt(beanStr, CalnovoEncrypt.getEpgdataKey());
            // A null cipher result is written as an empty entry rather than failing the write.
            String s = beanStr == null ? "" : beanStr;
            byte[] bytes = s.getBytes();
            int len = bytes.length;
            sink.write(bytes, 0, len);
            sink.flush();
        } catch (Exception e) {
            Logger.d(e.toString());
            return false;
        } finally {
            Utils.close(sink);
        }
        return true;
    }
}
