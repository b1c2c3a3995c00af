/*
 * Collects the common device and user parameters for one request URL and turns them into a signed
 * map that the interceptor sends as headers. The constructor fills params with fixed fields,
 * several RSA-encrypted with the native key; addJsonParam adds body fields that only take part in
 * the signature; buildSignedParams merges URL query pairs, params and the JSON fields in key
 * order, appends the app key, digests the string and stores it as sign. timeStamp is taken at
 * construction, so an instance describes one request.
 */
package cn.calnovo.karaoke.box.api;

import cn.calnovo.karaoke.box.utils.DeviceInfo;
import cn.calnovo.karaoke.box.utils.UserInfoManager;

import com.alibaba.fastjson.JSONObject;
import com.calnovo.ndk.CalnovoEncrypt;
import com.calnovo.sdk.util.DigestUtils;
import com.calnovo.sdk.util.RsaUtils;
import com.calnovo.sdk.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.orhanobut.logger.Logger;

public class RequestParams {
    /**
     * Full request URL; its query string is parsed only to feed the signature.
     */
    private String url;
    /**
     * Header values returned by buildSignedParams, including sign after that call.
     */
    private Map<String, Object> params = new HashMap<>();
    /**
     * Body fields that enter the sign string but are never returned as headers.
     */
    private JSONObject jsonParams = new JSONObject();

    public RequestParams(String url) {
        this.url = url;
        put("terminalType", "app");
        // The stored value is the encrypted text, so the sign covers the ciphertext, not the plain
        // device value.
        put("appId", RsaUtils.encrypt(CalnovoEncrypt.getAppIdKey(), CalnovoEncrypt.getRsaKey()));
        put("deviceId", RsaUtils.encrypt(DeviceInfo.getInstance().getDeviceId(), CalnovoEncrypt.getRsaKey()));
        put("mac", RsaUtils.encrypt(DeviceInfo.getInstance().getMac(), CalnovoEncrypt.getRsaKey()));
        put("appVersion", DeviceInfo.getInstance().getAppVersion());
        put("version", DeviceInfo.getInstance().getVersion());
        put("channel", DeviceInfo.getInstance().getChannel());
        put("SN", RsaUtils.encrypt(DeviceInfo.getInstance().getSn(), CalnovoEncrypt.getRsaKey()));
        put("TID", RsaUtils.encrypt(DeviceInfo.getInstance().getTid(), CalnovoEncrypt.getRsaKey()));
        put("wifimac", RsaUtils.encrypt(DeviceInfo.getInstance().getWifiMac(), CalnovoEncrypt.getRsaKey()));
        put("random", RsaUtils.encrypt(DeviceInfo.getInstance().getRandom(), CalnovoEncrypt.getRsaKey()));
        put("timeStamp", String.valueOf(System.currentTimeMillis()));
        put("language", DeviceInfo.getInstance().getLanguage());
        put("model", DeviceInfo.getInstance().getDeviceModel());
        put("apiLevel", DeviceInfo.getInstance().getSdkVersion());
        // An empty string is stored when no user is logged in, because null values are skipped
        // both when signing and when adding headers.
        put("userUuid", UserInfoManager.getInstance().getUser() == null ? "" : UserInfoManager.getInstance().getUser().uuid);
    }

    private void put(String key, Object value) {
        params.put(key, value);
    }

    public void addJsonParam(String key, String value) {
        jsonParams.put(key, value);
    }

    public Map<String, Object> buildSignedParams() throws IOException {
        // Signing is refused without a device id; the IOException propagates through the OkHttp
        // chain as a failed call.
        if (params == null || params.get("deviceId") == null || StringUtils.isEmpty(params.get("deviceId").toString())) {
            throw new IOException("deviceId is null");
        }
        if (jsonParams == null) {
            jsonParams = new JSONObject();
        }
        if (url == null) {
            url = "";
        }
        TreeMap<String, Object> treeMap = new TreeMap<>();
        // Only a '?' with at least one character after it is parsed; pairs without exactly one
        // '=', such as 'a' or 'a=b=c', are skipped, and values stay as they appear in the URL.
        if (url.indexOf("?") >= 0 && url.indexOf("?") + 1 < url.length()) {
            String strTemp = url.substring(url.indexOf("?") + 1, url.length());
            String[] array_1 = strTemp.split("&");
            for (String param : array_1) {
                String[] arrray_2 = param.split("=");
                if (arrray_2.length == 2) {
                    treeMap.put(arrray_2[0], arrray_2[1]);
                }
            }
        }
        // Later puts win in the TreeMap: header params override URL pairs with the same key, and
        // JSON fields override both. File and List values are left out of the sign.
        for (String key : params.keySet()) {
            if (key != null && params.get(key) != null && !(params.get(key) instanceof File) && !(params.get(key) instanceof List)) {
                treeMap.put(key, params.get(key));
            }
        }
        for (String key : jsonParams.keySet()) {
            if (key != null && jsonParams.get(key) != null && !(jsonParams.get(key) instanceof File) && !(jsonParams.get(key) instanceof List)) {
                treeMap.put(key, jsonParams.get(key));
            }
        }
        int count = 0;
        StringBuffer sb = new StringBuffer();
        // Keys come out in TreeMap order, e.g. {a=1, b=2} gives 'a=1&b=2'; the count check keeps a
        // '&' off the last pair before the app key is appended.
        for (String key : treeMap.keySet()) {
            sb.append(key);
            sb.append("=");
            sb.append(treeMap.get(key));
            count = count + 1;
            if (count != treeMap.keySet().size()) {
                sb.append("&");
            }
        }
        sb.append("&");
        sb.append(CalnovoEncrypt.getAppKey());
        // sign is added after the string is built, so it is not part of its own input on the first
        // call; a second call would include the previous sign, so call this once per instance.
        params.put("sign", DigestUtils.digest(sb.toString()));

        StringBuffer headerBuffer = new StringBuffer();
        headerBuffer.append("headerParams::");
        for (String key : params.keySet()) {
            headerBuffer.append("\n");
            headerBuffer.append(key);
            headerBuffer.append(" : ");
            headerBuffer.append(params.get(key));
        }
        Logger.i(headerBuffer.toString());
        // The internal params map itself is returned, so changes by the caller affect this
        // instance.
        return params;
    }
}
