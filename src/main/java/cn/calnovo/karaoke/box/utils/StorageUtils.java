package cn.calnovo.karaoke.box.utils;

import android.os.Environment;

/**
 * Checks on the shared (external) storage.
 */
public class StorageUtils {

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
