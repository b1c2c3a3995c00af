/*
 * Receives push messages through the push SDK receiver base class, logs each message body and
 * passes any non-empty body to the LocalPushHandler singleton; kick-user notices are ignored.
 */
package cn.calnovo.karaoke.box.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calnovo.sdk.push.CalnovoPushReceiver;
import com.calnovo.sdk.util.StringUtils;

import cn.calnovo.karaoke.box.miniprogram.LocalPushHandler;

import java.util.Locale;

public class CalnovoMessageReceiver extends CalnovoPushReceiver {

    @Override
    protected void onKickUser(Context context, Intent intent) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String msg = intent.getStringExtra("body");
        Log.i("TAQ", String.format(Locale.getDefault(), "push-%s: %s", "msg", msg));
        if (StringUtils.isNotEmpty(msg))//判断字符串是否为空
            LocalPushHandler.getInstance().handlePush(context, msg);
    }
}
