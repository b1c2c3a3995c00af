package com.calnovo.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Folder helpers on the storage root of StorageUtil2.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * The folder sub under the storage root, made if missing, ending in a separator so that a file
     * name can be appended.
     */
    public static String getStoragePath(Context context, String sub) {
        return StorageUtil2.getDir(context, sub) + File.separator;
    }

    /**
     * Deletes the folder and everything in it.
     */
    public static boolean deleteDir(String path) {
        return deleteFile(new File(path));
    }

    private static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    /**
     * Writes the bitmap to the file at path (PNG when it has transparency, else JPEG of the given
     * quality). False when the bitmap is null or the write fails.
     */
    public static boolean saveBitmap(String path, Bitmap bitmap, int quality) throws IOException {
        if (bitmap == null) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
        }
    }

    /**
     * Copies the file at from to the path to. False when the source is not a file.
     */
    public static boolean copyFile(String from, String to) throws IOException {
        File source = new File(from);
        if (!source.isFile()) {
            return false;
        }
        return writeStream(new FileInputStream(source), to);
    }

    /**
     * Writes everything the stream gives to the file at path, and closes the stream.
     */
    public static boolean writeStream(InputStream in, String path) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return true;
        }
    }
}
