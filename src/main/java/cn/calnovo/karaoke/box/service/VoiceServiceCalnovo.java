/*
 * Receives voice-recognition results as start intents and forwards them inside the app. On API 26+
 * onCreate registers a low-importance channel and puts the service in the foreground.
 * onStartCommand accepts only the matching action with a "voiceResult" extra. It brings the app
 * forward if the device is not connected, then rebroadcasts the text to one receiver class.
 */
package cn.calnovo.karaoke.box.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.app.AppActivityRegistry;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.DeviceInfo;
import cn.calnovo.karaoke.box.utils.LogWriter;

import com.calnovo.sdk.util.StringUtils;

public class VoiceServiceCalnovo extends Service {
    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is only driven by start intents.
        return null;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Channels exist only from API 26, so on older versions no channel is made and
        // startForeground is never called. Importance 2 is NotificationManager.IMPORTANCE_LOW.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel("voice_channel", "Voice Service", 2);
            getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
            startForeground(2, new Notification.Builder(this, "voice_channel").setContentTitle("语音服务运行中").setSmallIcon(R.drawable.ic_launcher).build());
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // 2 is START_NOT_STICKY, so the system will not recreate the service with a null
            // intent after killing it. Every exit path returns this value.
            return 2;
        }
        String action = intent.getAction();
        if (StringUtils.isEmpty(action)) {
            return 2;
        }
        if (action.equals("cn.calnovo.karaoke.voiceservice.calnovo")) {
            try {
                Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey("voiceResult")) {
                    if (!DeviceInfo.getInstance().isConnected()) {
                        // The activity is raised before the broadcast goes out, and only when
                        // DeviceInfo reports no connection.
                        AppActivityRegistry.getInstance().bringToFront();
                    }
                    String string = extras.getString("voiceResult");
                    Intent intent2 = new Intent("com.calnovo.karaoke.voice.result");
                    intent2.putExtra("voiceResult", string);
                    intent2.setPackage(getPackageName());
                    // The explicit component limits delivery to that one receiver class in this
                    // app's own package.
                    intent2.setComponent(new ComponentName(getPackageName(), "cn.calnovo.karaoke.box.voice.sk.SKReceiver"));
                    sendBroadcast(intent2);
                    return 2;
                }
                LogWriter.getInstance().writeLog("语音唤醒：没有语音参数传入");
                return 2;
            } catch (Exception e2) {
                Logger.d(e2.toString());
                return 2;
            }
        }
        return 2;
    }
}
