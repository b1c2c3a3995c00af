/*
 * Rescans USB dongles when devices are attached or detached, or when USB permission is granted. An
 * attached device is scanned first; if that scan leaves a microphone dongle available, the
 * microphone manager is then initialised. Permission results always refresh app settings, but they
 * rescan only when permission was granted.
 */
package cn.calnovo.karaoke.box.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.utils.dongle.DongleScanner;
import cn.calnovo.karaoke.box.utils.dongle.MicDongleManager;
import cn.calnovo.karaoke.box.utils.mic.MicManager;

public class UsbReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The action is logged inside its own try so that a logging failure cannot stop the
            // handling below.
            Logger.i("kim - intent.getAction() = " + intent.getAction());
        } catch (Exception e) {
            Logger.d(e.toString());
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                DongleScanner.getInstance().scan(context);

                if (MicDongleManager.getInstance().isAvailable()) {
                    MicManager.getInstance().init3(context);
                }
                // Returns so the attach path does not scan a second time at the bottom.
                return;

            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                // Breaks out of the switch to reach the shared rescan below.
                break;

            case "com.android.example.USB_PERMISSION":
                AppSettings.getInstance().refresh();
                // Granted permission breaks to the shared rescan. A denied or missing flag
                // defaults to false and returns without scanning.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    break;
                }
                return;

            default:
                return;
        }
        DongleScanner.getInstance().scan(context);
    }
}
