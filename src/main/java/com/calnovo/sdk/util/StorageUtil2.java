package com.calnovo.sdk.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The app's storage root (shared storage when it is mounted and writable, else the app's own
 * files) and small text file helpers on it.
 */
public final class StorageUtil2 {
    private StorageUtil2() {
    }

    public static String getStorageDir(Context context) {
        File external = Environment.getExternalStorageDirectory();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && external != null && external.canWrite()) {
            return external.getAbsolutePath();
        }
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * The folder sub under the storage root, made if missing.
     */
    public static String getDir(Context context, String sub) {
        File dir = new File(getStorageDir(context), sub);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * The file name in folder dir, with the folder and an empty file made if missing; null when
     * it can't be made.
     */
    public static File createFile(String dir, String name) {
        File folder = new File(dir);
        folder.mkdirs();
        File file = new File(folder, name);
        try {
            if (!file.exists() && !file.createNewFile()) return null;
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The whole file as UTF-8 text; null when it can't be read.
     */
    public static String readFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeFile(String dir, String name, String content, boolean append) {
        File file = createFile(dir, name);
        if (file == null) return false;
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8)) {
            writer.write(content == null ? "" : content);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
