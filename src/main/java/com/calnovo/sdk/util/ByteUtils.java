package com.calnovo.sdk.util;

import java.io.UnsupportedEncodingException;

/**
 * Bytes of a string, and bytes as hex text.
 */
public final class ByteUtils {
    private ByteUtils() {
    }

    /**
     * An unknown charset gives an empty array.
     */
    public static byte[] getBytes(String text, String charset) {
        try {
            return text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return new byte[0];
        }
    }

    /**
     * Two lower-case digits a byte, e.g. {2, 1} gives "0201".
     */
    public static String bytesToHex(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
