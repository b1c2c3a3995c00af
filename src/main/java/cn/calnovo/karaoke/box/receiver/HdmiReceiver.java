package cn.calnovo.karaoke.box.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.calnovo.karaoke.box.model.event.EventHdmiChange;

import org.greenrobot.eventbus.EventBus;

/**
 * An HDMI display was plugged or unplugged: the main screen checks for a second screen.
 */
public class HdmiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new EventHdmiChange());
    }
}
