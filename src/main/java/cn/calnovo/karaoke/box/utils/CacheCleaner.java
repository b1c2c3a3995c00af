/*
 * Deletes the app's leftover files on external storage. scheduleCleanup runs its check on an
 * RxJava io thread and calls cleanCache when the last recorded cleanup is over ten days old or the
 * first value from getFileFs for the storage directory is under 512 MiB. cleanCache empties the
 * OTA temp, update, APK, recorder, crash-log and QR folders and keeps only the newest config file.
 * It then stores the current time under CLEAN_LAST_TIME, which the next scheduleCleanup reads.
 * cleanCache does not touch Glide's disk cache; clearGlideDiskCache does that separately.
 */
package cn.calnovo.karaoke.box.utils;

import android.content.Context;

import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.storage.StorageUtil;

import com.bumptech.glide.Glide;
import com.calnovo.sdk.util.StorageUtil2;
import com.orhanobut.logger.Logger;

import java.io.File;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 描述：清理缓存
 * 1、距上次清理超过十天时检查
 * 2、空间不足512M时检查
 *==============================================================================
 */
public class CacheCleaner {

    /**
     * Nothing is emitted or completed, and the observer ignores every callback. An exception from
     * the check, or from parsing the stored time, reaches onError and is dropped.
     */
    public static void scheduleCleanup(Context context) {
        Observable.create(new ObservableOnSubscribe<Long>() {
            @Override
            public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                // A missing preference gives 0, so on a first run now minus 0 exceeds the ten-day
                // window and the age test passes.
                long lastClean = Long.parseLong(PreferenceStore.getInstance().getString(Preference.CLEAN_LAST_TIME,"0"));
                String cacheDir = StorageUtil2.getStorageDir(context);
                long freeSpace = StorageUtil.Companion.getInstance().getFileFs(cacheDir)[0];
                // Ten days is 864,000,000 ms and 512 MiB is 536,870,912 bytes, and both products
                // fit in an int. Either condition alone triggers the cleanup.
                if(System.currentTimeMillis() - lastClean > 10*24*60*60*1000
                        || freeSpace < 512*1024*1024) {
                    cleanCache(context,cacheDir);
                }
            }
        }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onNext(@NonNull Long value) {

            }

            @Override
            public void onError(@NonNull Throwable error) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Deletes each direct entry of the folder. File.delete removes files and empty subfolders
     * only, and its result is not checked.
     */
    private static void clearApkZone(String cacheDir) {
        File dir = new File(cacheDir + "/CalnovoBox/ApkZone/");
        if(dir.exists()) {
            File files[] = dir.listFiles();
            for(File file:files){
                file.delete();
            }
        }
    }

    private static void clearUpdateDir(String cacheDir) {
        File dir = new File(cacheDir + "/CalnovoBox/update/");
        if(dir.exists()) {
            File files[] = dir.listFiles();
            for(File file:files){
                file.delete();
            }
        }
    }

    /**
     * This method is public, so callers can force a cleanup without the age or space check. The
     * steps run in order inside one try. An exception stops the remaining steps and skips the
     * timestamp write, so the next scheduleCleanup still sees the old time and tries again.
     */
    public static void cleanCache(Context context,String cacheDir) {
        try {
            clearOtaTmpDir(cacheDir);
            clearUpdateDir(cacheDir);
            clearApkZone(cacheDir);

            trimConfigDir(cacheDir);
            clearRecorderDir(cacheDir);
            clearCrashLogDir(cacheDir);

            clearQrDir(cacheDir);

            PreferenceStore.getInstance().putString(Preference.CLEAN_LAST_TIME,System.currentTimeMillis() + "");
        } catch(Exception ex){
            Logger.i(ex.toString());
        }
    }

    /**
     * Keeps the most recently modified entry and deletes the others, but only when the folder
     * holds more than one entry. Example with A (mtime 5), B (9), C (7) in listing order: B beats
     * A, so A is deleted; C then loses to B and is deleted, leaving B. On equal times the entry
     * listed first is kept.
     */
    private static void trimConfigDir(String cacheDir) {
        File dir = new File(cacheDir + "/CalnovoBox/config/");
        if(dir.exists()) {
            File files[] = dir.listFiles();
            File newestFile = null;
            if(files != null && files.length>1){
                for(File file:files){
                    if(newestFile == null){
                        newestFile = file;
                        continue;
                    }
                    if(file.lastModified() > newestFile.lastModified()){
                        newestFile.delete();
                        newestFile = file;
                    } else {
                        file.delete();
                    }
                }
            }
        }
    }

    private static void clearCrashLogDir(String cacheDir) {
        // This path is under Calnovo, not CalnovoBox like the other folders.
        File dir = new File(cacheDir + "/Calnovo/CrashLog/");
        if(dir.exists()) {
            File files[] = dir.listFiles();
            for(File file:files) {
                file.delete();
            }
        }
    }

    /**
     * Glide's clearDiskCache must run on a background thread, so callers must not use this from
     * the main thread. A null context does nothing.
     */
    public static void clearGlideDiskCache(Context context) {
        if(context == null){
            return;
        }
        Glide.get(context.getApplicationContext()).clearDiskCache();
    }

    private static void clearQrDir(String cacheDir) {
        File dir = new File(cacheDir + "/CalnovoBox/QR/");
        if(dir.exists()) {
            File files[] = dir.listFiles();
            for(File file:files){
                file.delete();
            }
        }
    }

    private static void clearRecorderDir(String cacheDir) {
        File dir = new File(cacheDir + "/CalnovoBox/Recorder/");
        if(dir.exists()) {
            File files[] = dir.listFiles();
            for(File file:files) {
                file.delete();
            }
        }
    }

    private static void clearOtaTmpDir(String cacheDir) {
        File dir = new File(cacheDir + "/cache/tmp/ota/");
        if(dir.exists()){
            File files[] = dir.listFiles();
            for(File file:files){
                file.delete();
            }
        }
    }
}
