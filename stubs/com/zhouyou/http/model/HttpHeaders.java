package com.zhouyou.http.model;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Stand-in for RxEasyHttp's HttpHeaders (com.zhouyou.http, not served by a registry): ordered
 * request headers, and the default Accept-Language and User-Agent values.
 */
public class HttpHeaders {
    public final LinkedHashMap<String, String> headersMap = new LinkedHashMap<>();

    public static String getAcceptLanguage() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }

    /**
     * Gives only the http.agent property, or an empty string; RxEasyHttp instead builds a
     * browser-style agent from the system's web agent.
     */
    public static String getUserAgent() {
        return System.getProperty("http.agent", "");
    }

    public void put(String key, String value) {
        if (key != null && value != null) {
            headersMap.put(key, value);
        }
    }

    public void put(HttpHeaders headers) {
        if (headers != null) {
            headersMap.putAll(headers.headersMap);
        }
    }

    public void remove(String key) {
        headersMap.remove(key);
    }

    public void clear() {
        headersMap.clear();
    }
}
