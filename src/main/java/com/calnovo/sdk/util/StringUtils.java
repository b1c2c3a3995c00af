package com.calnovo.sdk.util;

import android.text.TextUtils;
import android.webkit.URLUtil;

/**
 * String checks shared by the app.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * A usable download address: a network or file URL.
     */
    public static boolean isValid(String url) {
        return isNotEmpty(url) && URLUtil.isValidUrl(url);
    }

    /**
     * A keyword typed by handwriting holds characters outside ASCII (Chinese); a keyword of
     * letters and digits is pinyin initials.
     */
    public static boolean isWrittenKeyword(String keyword) {
        if (keyword == null) return false;
        for (int i = 0; i < keyword.length(); i++) {
            if (keyword.charAt(i) > 0x7f) return true;
        }
        return false;
    }
}
