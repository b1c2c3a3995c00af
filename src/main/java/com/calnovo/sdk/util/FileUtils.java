package com.calnovo.sdk.util;

import android.content.Context;

import java.io.File;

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
}
