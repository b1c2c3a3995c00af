/*
 * Appends log entries to a per-day file off the caller's thread. init picks the storage directory
 * and starts a HandlerThread. writeLog formats an entry, names the file, and hands both to that
 * thread in a Message, where LogHandler appends them. init must run before writeLog; until then
 * the handler is null and the resulting exception is only logged. Each entry is also echoed to
 * logcat.
 */
package cn.calnovo.karaoke.box.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.calnovo.sdk.util.StorageUtil2;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileWriter;

public class LogWriter {
    private static volatile LogWriter instance;
    private Handler handler;
    private String logDir;

    /**
     * Runs on the HandlerThread's looper, so writes happen one at a time in the order they were
     * sent.
     */
    class LogHandler extends Handler {
        LogHandler(Looper looper) {
            super(looper);
        }

        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FileWriter fw = null;
            try {
                Bundle bundle = (Bundle) msg.obj;
                File file = new File(bundle.getString("file"));
                String content = bundle.getString("content");
                // Append mode keeps the earlier entries in the day's file.
                fw = new FileWriter(file, true);
                fw.write(content);
                fw.flush();
                fw.close();
            } catch (Exception e) {
                if (fw != null) {
                    try {
                        fw.flush();
                    } catch (Exception e2) {
                        Logger.i(e2.toString());
                    }
                    try {
                        fw.close();
                    } catch (Exception e2) {
                        Logger.i(e2.toString());
                    }
                }
            }
        }
    }

    public static LogWriter getInstance() {
        if (instance == null) {
            synchronized (LogWriter.class) {
                if (instance == null) {
                    instance = new LogWriter();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        this.logDir = StorageUtil2.getStorageDir(context);
        // Falls back to the app's internal cache directory when no storage directory is returned.
        if (this.logDir == null || this.logDir.length() == 0) {
            this.logDir = context.getCacheDir().getAbsolutePath();
        }
        HandlerThread handlerThread = new HandlerThread("exampleLogType");
        handlerThread.start();
        this.handler = new LogHandler(handlerThread.getLooper());
    }

    public void writeLog(String contentValue) {
        try {
            long writeTime = TimeUtils.getInstance().getCurrentTime();
            // The file lives under CalnovoBox/Log and follows the pattern
            // yyyy-MM-dd-<channel>-<deviceId>.txt, giving one file per day for each channel and
            // device id.
            File file = StorageUtil2.createFile(this.logDir + "/CalnovoBox/Log/", (TimeUtils.getInstance().formatTime(writeTime, "yyyy-MM-dd") + "-" + DeviceInfo.getInstance().getChannel() + "-" + DeviceInfo.getInstance().getDeviceId()) + ".txt");
            StringBuilder sb = new StringBuilder();
            sb.append("\ndeviceId:");
            sb.append(DeviceInfo.getInstance().getDeviceId());
            sb.append("\nwriteTime:");
            sb.append(writeTime);
            sb.append("\ncontentValue:");
            sb.append(contentValue);
            sb.append("\n");
            String content = sb.toString();
            Bundle bundle = new Bundle();
            bundle.putString("file", file.toString());
            bundle.putString("content", content);
            // obtainMessage with what 0 carries the Bundle as msg.obj, and LogHandler reads it
            // back by the file and content keys.
            this.handler.sendMessage(this.handler.obtainMessage(0, bundle));
            Log.e("AcmeLog", content);
        } catch (Exception e) {
            Logger.i(e.toString());
        }
    }
}
