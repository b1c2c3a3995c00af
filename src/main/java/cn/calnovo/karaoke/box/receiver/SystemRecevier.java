/*
 * Reacts to system broadcasts. Once per minute, the time tick records a tracking dot holding the
 * player's current duration. Closing system dialogs either posts a key-function event, when the
 * app is the home app and a network is available, or exits the app on the Home or recent-apps
 * keys. Screen and power actions are matched but do nothing. Every exception thrown while handling
 * a broadcast is logged and swallowed.
 */
package cn.calnovo.karaoke.box.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.model.event.EventKeyFunction;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.track.TrackConst;
import cn.calnovo.karaoke.box.track.TrackDot;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.utils.APPUtils;
import cn.calnovo.karaoke.box.utils.DeviceInfo;

import com.calnovo.sdk.util.NetworkUtil;

import java.util.LinkedHashMap;

import org.greenrobot.eventbus.EventBus;

public class SystemRecevier extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case Intent.ACTION_TIME_TICK:
                    // The series ID is always an empty string here. The location value comes from
                    // PlayerManager.getDuration() at the moment of the tick.
                    TrackManager.getInstance().trackDot(TrackDot.play_time_tick, new LinkedHashMap<TrackConst, Object>() {{
                        put(TrackConst.seriesID, "");
                        put(TrackConst.location,  PlayerManager.getInstance().getDuration());
                    }});
                    break;
                case Intent.ACTION_SCREEN_ON:
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    break;
                case Intent.ACTION_POWER_CONNECTED:
                    break;
                case Intent.ACTION_POWER_DISCONNECTED:
                    break;
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                    // Here the app is the launcher and the device is online, so the key event is
                    // posted instead of exiting, and processing stops.
                    if (APPUtils.isHomeApp(context) && NetworkUtil.isNetworkAvailable(context)) {
                        EventBus.getDefault().post(new EventKeyFunction(29));
                        return;
                    }
                    // Devices on these two channels never exit on system-dialog close.
                    if ("zhengyun_rk_common".equals(DeviceInfo.getInstance().getChannel()) || "online_jy_cache".equals(DeviceInfo.getInstance().getChannel())) {
                        return;
                    }
                    String reason = intent.getStringExtra("reason");
                    // A missing "reason" extra is null, so the string switch throws and control
                    // ends in the catch below. Reasons other than these two leave the app running.
                    switch (reason) {
                        case "homekey":                 //Home键
                        case "recentapps":              //多任务键
                            APPUtils.exitApp(context);
                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }
}
