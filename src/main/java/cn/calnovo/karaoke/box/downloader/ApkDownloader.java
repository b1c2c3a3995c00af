/*
 * Lazily created singleton APK downloader on one thread; double-checked locking on the volatile
 * field builds at most one instance. setupEngine registers a mapper that turns each argument
 * string into a path through StorageUtil and logs both values.
 */
package cn.calnovo.karaoke.box.downloader;

import cn.calnovo.karaoke.box.storage.StorageUtil;

public class ApkDownloader extends AbstractDownloader {

    private static volatile ApkDownloader instance = null;

    private ApkDownloader() {
        super(DownloadType.APK);
    }

    public static ApkDownloader getInstance() {
        if (instance == null) {
            synchronized (ApkDownloader.class) {
                if (instance == null) {
                    instance = new ApkDownloader();
                }
            }
        }
        return instance;
    }

    @Override
    void setupEngine() {
        getEngine().n(new c.c.a.c.d_2() {
            @Override
            public String a(String arg)  {
                com.orhanobut.logger.Logger.e("downloadProgressApk:path1:" + arg);
                String filePath = StorageUtil.Companion.getInstance().getFilePath(arg);
                com.orhanobut.logger.Logger.e("downloadProgressApk2:path:" + filePath);
                return filePath;
            }
        });
    }

}
