package cn.calnovo.karaoke.box.storage;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The song files kept on the storage volumes, each named by its serial number (no extension) under
 * CalnovoBox/Music/ of a volume. New songs go to the volume with the most free space, and the
 * songs together are kept under the size limit that the server's config sets (in MB), the oldest
 * going first.
 */
public class MusicFileManager {
    private static final String MUSIC_DIR = "/CalnovoBox/Music/";
    private static final MusicFileManager INSTANCE = new MusicFileManager();
    private final List<StorageInfo> storageInfos = new ArrayList<>();
    private Context context;
    private long limitCacheBytes;
    private volatile Thread clearThread;

    private MusicFileManager() {
    }

    public static MusicFileManager getInstance() {
        return INSTANCE;
    }

    /**
     * Takes the context and measures the volumes; clearCache also trims the songs to the limit.
     */
    public void storageInitial(Context context, boolean clearCache) {
        this.context = context.getApplicationContext();
        updateStorageInfoListData();
        if (clearCache) {
            startClear();
        }
    }

    public synchronized void updateStorageInfoListData() {
        storageInfos.clear();
        for (StorageInfo info : StorageUtil.Companion.getInstance().listAvailableStorage(context)) {
            if (StorageUtil.Companion.getInstance().isStorageWritable(info)) {
                storageInfos.add(info);
            }
        }
    }

    public synchronized void releaseStorage() {
        storageInfos.clear();
    }

    /**
     * The writable volume with the most free space, or null when there is none.
     */
    public synchronized StorageInfo getAvailableMaxTotalDevice() {
        StorageInfo best = null;
        for (StorageInfo info : storageInfos) {
            if (best == null || info.getAvailableSize() > best.getAvailableSize()) {
                best = info;
            }
        }
        return best;
    }

    public String getDefaultStoreRootPath(StorageInfo info) {
        return info.getPath() + MUSIC_DIR;
    }

    /**
     * Where a song's download is written, on the volume with the most free space; null without one.
     */
    public String getStorePath(String serialNo) {
        StorageInfo info = getAvailableMaxTotalDevice();
        if (info == null || TextUtils.isEmpty(serialNo)) return null;
        File dir = new File(getDefaultStoreRootPath(info));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, serialNo).getAbsolutePath();
    }

    /**
     * The song's local file on any volume, or null when it has none.
     */
    public String getPlayPath(String serialNo) {
        if (TextUtils.isEmpty(serialNo)) return null;
        for (File dir : musicDirs()) {
            File file = new File(dir, serialNo);
            if (file.isFile() && file.length() > 0) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    public void deleteMusic(String serialNo) {
        if (TextUtils.isEmpty(serialNo)) return;
        for (File dir : musicDirs()) {
            File file = new File(dir, serialNo);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * The most room the songs may take, in MB; songs beyond it are removed, oldest first.
     */
    public void setLimitCacheSize(long cacheSizeMb) {
        limitCacheBytes = cacheSizeMb * 1024L * 1024L;
        startClear();
    }

    public void cancelClear() {
        Thread thread = clearThread;
        if (thread != null) {
            thread.interrupt();
        }
        clearThread = null;
    }

    private void startClear() {
        if (limitCacheBytes <= 0 || clearThread != null) return;
        Thread thread = new Thread(this::clearToLimit, "music-cache-clear");
        clearThread = thread;
        thread.start();
    }

    private void clearToLimit() {
        try {
            List<File> files = new ArrayList<>();
            long total = 0;
            for (File dir : musicDirs()) {
                File[] list = dir.listFiles();
                if (list == null) continue;
                for (File file : list) {
                    if (file.isFile()) {
                        files.add(file);
                        total += file.length();
                    }
                }
            }
            Collections.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (File file : files) {
                if (total <= limitCacheBytes || Thread.currentThread().isInterrupted()) break;
                long length = file.length();
                if (file.delete()) {
                    total -= length;
                }
            }
        } finally {
            clearThread = null;
        }
    }

    private synchronized List<File> musicDirs() {
        if (storageInfos.isEmpty() && context != null) {
            updateStorageInfoListData();
        }
        List<File> dirs = new ArrayList<>();
        for (StorageInfo info : storageInfos) {
            dirs.add(new File(getDefaultStoreRootPath(info)));
        }
        return dirs;
    }
}
