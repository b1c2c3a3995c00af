/*
 * Records startup steps as timestamped lines in one log file per instance, written on a single
 * background thread. The file name comes from the time the instance is made. reset drops the
 * instance, so the next getInstance starts a new file. Nothing is written unless the static
 * enabled flag is set and the channel and build checks in logAction pass.
 */
package cn.calnovo.karaoke.box.utils;

import cn.calnovo.karaoke.box.storage.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StartUpLogger {

    private static boolean enabled;
    private static StartUpLogger instance;
    private static String fileName;
    private ExecutorService executor = null;

    /**
     * Synchronized so that only one instance and one file name are made. The name, in the form
     * yyyy-MM-dd HH-mm-ss.log, is set only if enabled is true at creation.
     */
    public static synchronized StartUpLogger getInstance() {
        if(instance == null) {
            instance = new StartUpLogger();
            if(enabled) {
                fileName = createFileName();
            }
        }
        return instance;
    }

    private static String createFileName() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", java.util.Locale.getDefault());
        return dateFormat.format(new Date()) + ".log";
    }

    /**
     * Creates the StartUpLog folder if needed and appends the content; write errors are ignored.
     */
    private synchronized void writeToFile(String content) {
        File dir = new File(StorageUtil.Companion.getInstance().getFilePath() + "/Calnovo/StartUpLog/");
        if(!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir,fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file,true);
            fos.write(content.getBytes());
            fos.flush();
        } catch(Exception e){
        } finally {
            if(fos != null) {
                try {
                    fos.close();
                } catch(Exception e) {
                }
            }
        }
    }

    public void reset() {
        if(executor != null) {
            executor.shutdown();
            executor = null;
        }
        fileName = null;
        instance = null;
    }

    public void logAction(final String func, final String desc) {
        if(enabled){
            // Returns unless the channel is online_opera_cibn_chuangwei and
            // APPUtils.isDisabledBuild is true; both must hold for a line to be logged.
            if(!"online_opera_cibn_chuangwei".equals(DeviceInfo.getInstance().getChannel())
                    || !APPUtils.isDisabledBuild()) {
                return;
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH-mm-ss", java.util.Locale.getDefault());
            final String content = "date:" + dateFormat.format(new Date()) + ",func:" + func + ",desc:" + desc + "\n";
            if(executor == null) {
                // One worker thread keeps lines in the order logAction was called.
                executor = Executors.newFixedThreadPool(1);
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    writeToFile(content);
                }
            });
        }
    }
}
