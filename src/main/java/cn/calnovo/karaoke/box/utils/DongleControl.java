/*
 * Lazily created singleton that sends USB control transfers to a microphone dongle through the
 * inherited controlTransfer. Each setter checks the value's range, then sends a single-byte
 * payload using the setup fields of the matching Order constant. Only the two SET constants are
 * used here.
 */
package cn.calnovo.karaoke.box.utils;

import cn.calnovo.karaoke.box.utils.device.UsbDongleHandler;

public class DongleControl extends UsbDongleHandler {

    /**
     * Volatile so the double-checked lazy creation in getInstance never hands out a half-built
     * instance to another thread.
     */
    private volatile static DongleControl instance = null;

    /**
     * 单例(DoubleCheck)
     */
    public static DongleControl getInstance() {
        if (instance == null) {
            synchronized (DongleControl.class) {
                // Checked again inside the lock because another thread may have created the
                // instance while this one waited.
                if (instance == null) {
                    instance = new DongleControl();
                }
            }
        }
        return instance;
    }
    /**
     * 设置混响
     */
    public void setReverb(int reverb) {
        byte[] bytes = {(byte) reverb};
        // Accepts 0 to 4 only; a value such as 5 or -1 returns without sending anything.
        if (reverb > 4 || reverb < 0) {
            return;
        }
        controlTransfer(Order.MIC_REVERB_SET.bmRequestType, Order.MIC_REVERB_SET.bRequest,
                Order.MIC_REVERB_SET.wvalue, Order.MIC_REVERB_SET.wIndex, bytes, Order.MIC_REVERB_SET.wLength);
    }

    /**
     * 设置啸叫
     */
    public void setVoice(int voice) {
        byte[] bytes = {(byte) voice};
        // Accepts 0 to 15 only; anything outside returns without sending.
        if (voice > 15 || voice < 0) {
            return;
        }
        controlTransfer(Order.MIC_VOICE_SET.bmRequestType, Order.MIC_VOICE_SET.bRequest,
                Order.MIC_VOICE_SET.wvalue, Order.MIC_VOICE_SET.wIndex, bytes, Order.MIC_VOICE_SET.wLength);
    }

    /**
     * 枚举递增递减 amp值获取，amp值设置
     *
     */
    enum Order {
        /**
         * 啸叫音量设置
         */
        MIC_VOICE_PLUS(33, 9, 45057, 4, 0),
        MIC_VOICE_MINUS(33, 9, 45058, 4, 0),
        /**
         * The SET constants carry length 1, matching the single-byte payload; PLUS and MINUS carry
         * 0 and the QUERY constants carry 4.
         */
        MIC_VOICE_SET(33, 9, 45059, 4, 1),

        MIC_REVERB_PLUS(33, 9, 45066, 4, 0),
        MIC_REVERB_MINUS(33, 9, 45067, 4, 0),
        MIC_REVERB_SET(33, 9, 45068, 4, 1),


        MIC_VOICE_QUERY(161, 1, 61441, 4, 4),
        MIC_REVERB_QUERY(161, 1, 61444, 4, 4);

        private int bmRequestType;
        private int bRequest;
        private int wvalue;
        private int wIndex;
        private int wLength;

        Order(int bmRequestType, int bRequest, int wvalue, int wIndex, int wLength) {
            this.bmRequestType = bmRequestType;
            this.bRequest = bRequest;
            this.wvalue = wvalue;
            this.wIndex = wIndex;
            this.wLength = wLength;
        }
    }
}
