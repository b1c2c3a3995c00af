/*
 * Listens for package replaced, added, removed, changed and install broadcasts and posts an
 * EventInstallState carrying the action and package name on the default EventBus. Each recognised
 * action maps to a state code from 0 to 4. The code is used only to decide whether to post, and
 * only the action string reaches subscribers.
 */
package cn.calnovo.karaoke.box.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.model.event.EventInstallState;

import org.greenrobot.eventbus.EventBus;

/**
 * Description：接收系统apk安装、替换、删除、改变的广播事件
 */

public class InstallStateReceiver extends BroadcastReceiver {
    /**
     * Receive a broadcast Intent when an application package has been replaced on the device, added, removed, or changed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // A broadcast with no action is dropped before any lookup.
            if (TextUtils.isEmpty(action)) return;
            String packageName = null;
            if (intent.getData() != null) {
                // The data URI carries the package, so for "package:com.example.app" the
                // scheme-specific part is "com.example.app"; without data the name stays null.
                packageName = intent.getData().getSchemeSpecificPart();
            }
            Logger.i("InstallStateReceiver-->action:" + action + "\tpackageName:" + packageName);
            // -1 means unrecognised: any other action leaves it unchanged and nothing is posted.
            int state = -1;
            switch (action) {
                case Intent.ACTION_PACKAGE_REPLACED:
                    state = 1;
                    break;
                case Intent.ACTION_PACKAGE_ADDED:
                    state = 2;
                    break;
                case Intent.ACTION_PACKAGE_REMOVED:
                    state = 0;
                    break;
                case Intent.ACTION_PACKAGE_CHANGED:
                    state = 3;
                    break;
                case Intent.ACTION_PACKAGE_INSTALL:
                    state = 4;
            }
            if (state == 1 || state == 2
                    || state == 0 || state == 3
                    || state == 4) {
                EventBus.getDefault().post(new EventInstallState(action, packageName));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
