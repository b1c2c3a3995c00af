/*
 * Hashes text or files with MD5 for use as hex strings. The string hash is computed here with
 * MessageDigest, and the file hash is delegated to Md5Util.
 */
package com.calnovo.sdk.util;

import com.common.util.digest.Md5Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex: of a string (request signs, cache keys, file names) and of a
 * file.
 */
public final class DigestUtils {
    private DigestUtils() {
    }

    public static String digest(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder hex = new StringBuilder();
            // Two hex digits per byte, so the 16-byte MD5 always gives 32 characters.
            for (byte b : md.digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected in practice; it is
            // surfaced unchecked rather than returning null.
            throw new IllegalStateException(e);
        }
    }

    public static String md5(String text) {
        // Same result as digest.
        return digest(text);
    }

    public static String fileMd5(String path) {
        return Md5Util.getFileMd5(new File(path));
    }
}
