/*
 * Drives a USB microphone dongle through control transfers inherited from UsbDongleHandler.
 * handshake() sends a marker, then polls for a two-byte reply whose hex text selects
 * ProtocolVersion1 or ProtocolVersion2. The chosen protocol gates the setters: they send nothing
 * when it is unset or does not support their order. reset() and release() drop that choice, and
 * release() also clears the USB manager and context, so the next isAvailable() initialises again.
 */
package cn.calnovo.karaoke.box.utils.dongle;

import android.content.Context;
import android.util.Log;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.app.App;
import cn.calnovo.karaoke.box.utils.device.UsbDongleHandler;
import cn.calnovo.karaoke.box.utils.dongle.impl.ProtocolVersion1;
import cn.calnovo.karaoke.box.utils.dongle.impl.ProtocolVersion2;
import cn.calnovo.karaoke.box.utils.dongle.protocol.base.DongleProtocol;

import com.calnovo.sdk.util.ByteUtils;

public class MicDongleManager extends UsbDongleHandler {

    /**
     * Double-checked locking singleton; volatile makes the constructed instance visible to threads
     * that skip the lock.
     */
    private static volatile MicDongleManager instance;

    public static MicDongleManager getInstance() {
        if (instance == null) {
            synchronized (MicDongleManager.class) {
                if (instance == null) {
                    instance = new MicDongleManager();
                }
            }
        }
        return instance;
    }

    // Sends the handshake, then polls up to three times for the protocol code of the dongle
    public synchronized boolean handshake() {
        // The buffer is exactly as long as the ASCII marker copied into it, and the transfer
        // length below matches.
        byte[] arr = ByteUtils.getBytes("CALNOVO", "UTF-8");
        byte[] data = new byte[arr.length];
        System.arraycopy(arr, 0, data, 0, arr.length);
        DongleProtocol.Order order = DongleProtocol.Order.MIC_HAND_SHAKE;
        controlTransfer(order.bmRequestType, order.bRequest, order.wvalue, order.wIndex, data, data.length);
        try {
            // The log reads five of the seven buffer bytes; the try guards only this log line.
            Log.d("Calnovo ------- ", "MIC_HAND_SHAKE data = " + data[0] + ", data[1] = " + data[1] + ", data[2] = " + data[2] + ", data[3] = " + data[3] + ", data[4] = " + data[4]);
        } catch (Exception e) {
            Log.d("Calnovo ------- ", "MIC_HAND_SHAKE " + e.toString());
        }
        // Each attempt sleeps one second first. A dongle that never answers therefore blocks the
        // caller for about three seconds, and other synchronized calls on this manager wait too.
        // An interrupted sleep is only logged and the loop continues.
        for (int i = 0; i < 3; i++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Logger.d(e.toString());
            }
            // A fresh two-byte buffer for each attempt, so a reply from an earlier attempt cannot
            // be read as the current one.
            data = new byte[2];
            order = DongleProtocol.Order.MIC_HAND_SHAKE_QUERY;
            controlTransfer(order.bmRequestType, order.bRequest, order.wvalue, order.wIndex, data, 2);
            try {
                Log.d("Calnovo ------- ", "MIC_HAND_SHAKE_QUERYi = " + i + " data = " + data[0] + ", data[1] = " + data[1]);
            } catch (Exception e) {
                Log.d("Calnovo ------- ", "MIC_HAND_SHAKE_QUERY" + " i = " + i + " " + e.toString());
            }

            // The reply is compared as hex text with each protocol's code; for example, a reply
            // that converts to "0201" selects ProtocolVersion2. Any other reply retries. After
            // three misses the method returns false and leaves protocol unchanged.
            String text = ByteUtils.bytesToHex(data);
            Log.d("Calnovo ------- ", "MIC_HAND_SHAKE_QUERY " + " i = " + i + " result = " + text);
            if (ProtocolVersion1.getInstance().getCode().equals(text)) {
                protocol = ProtocolVersion1.getInstance();
                return true;
            } else if (ProtocolVersion2.getInstance().getCode().equals(text)) {
                protocol = ProtocolVersion2.getInstance();
                return true;
            }
        }

        return false;
    }

    /**
     * A dongle from the device filter is attached.
     */
    public boolean isAvailable() {
        if (usbManager == null) {
            // The manager is set up lazily from the application instance, for example on first use
            // or after release() cleared it.
            init(App.getInstance());
        }
        refreshDeviceMap();
        return findMatchingDevice() != null;
    }

    /**
     * Connect on discovery unless a permission request is still pending; the permission
     * broadcast then starts the connect.
     */
    public boolean isAutoConnect() {
        return permissionState == 0;
    }

    /**
     * Forgets the chosen protocol and any pending permission request.
     */
    public void reset() {
        clearProtocol();
        resetPermissionState();
    }

    public void release(Context context) {
        reset();
        usbManager = null;
        this.context = null;
    }

    public int getProtocolVersion() {
        // 0 means no protocol is set, for example when no handshake has succeeded.
        if (protocol != null) {
            return protocol.getVersion();
        }
        return 0;
    }

    //混响设置
    public void setReverb(int reverbType) {//type 0,4
        DongleProtocol.Order order = DongleProtocol.Order.MIC_REVERB_SET;
        // Silently ignored when no protocol has been chosen or the protocol lacks the reverb
        // order.
        if (protocol == null || !protocol.supports(order)) {
            return;
        }
        byte[] data = new byte[1];
        data[0] = (byte) reverbType;
        // Values outside 0-4 send nothing. The byte is built before this check but used only after
        // it.
        if (reverbType > 4 || reverbType < 0) {
            return;
        }
        controlTransfer(order.bmRequestType, order.bRequest, order.wvalue, order.wIndex, data,1);
    }

    //音量设置
    public void setVoice(int voiceType) {//type 0,15
        DongleProtocol.Order order = DongleProtocol.Order.MIC_VOICE_SET;
        if (protocol == null || !protocol.supports(order)) {
            return;
        }
        byte[] data = new byte[1];
        data[0] = (byte) voiceType;
        // The same rule as reverb with the range 0-15; for example, 16 is dropped rather than
        // wrapped.
        if (voiceType > 15 || voiceType < 0) {
            return;
        }
        controlTransfer(order.bmRequestType, order.bRequest, order.wvalue, order.wIndex, data,1);
    }

    //输出模式控制
    public void setOutputModel(int model) {
        DongleProtocol.Order order = DongleProtocol.Order.MIC_OUTPUT_MODEL_SET;
        if (protocol == null || !protocol.supports(order)) {
            return;
        }
        // No range check here. The int is cast to one byte, so 300 is sent as 44.
        byte[] data = new byte[1];
        data[0] = (byte) model;
        controlTransfer(order.bmRequestType, order.bRequest, order.wvalue, order.wIndex, data,1);
    }

}
