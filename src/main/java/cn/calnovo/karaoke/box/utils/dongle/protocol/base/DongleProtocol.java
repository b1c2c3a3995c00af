package cn.calnovo.karaoke.box.utils.dongle.protocol.base;

/**
 * A version of the USB mic dongle's control protocol: which commands it takes. The commands are
 * USB class requests to interface 4 (wIndex), as the older DongleControl table sends them.
 */
public abstract class DongleProtocol {

    public abstract int getVersion();

    /**
     * Output mode came with version 2; the other commands are in every version.
     */
    public boolean supports(Order order) {
        return order != Order.MIC_OUTPUT_MODEL_SET || getVersion() >= 2;
    }

    public enum Order {
        /** host to device: the "CALNOVO" marker */
        MIC_HAND_SHAKE(33, 9, 45072, 4),
        /** device to host: two bytes, the protocol code (01 01 or 02 01) */
        MIC_HAND_SHAKE_QUERY(161, 1, 61456, 4),
        /** echo/monitor volume 0..15 */
        MIC_VOICE_SET(33, 9, 45059, 4),
        /** reverb 0..4 */
        MIC_REVERB_SET(33, 9, 45068, 4),
        /** 1 local, 2 outside */
        MIC_OUTPUT_MODEL_SET(33, 9, 45069, 4);

        public final int bmRequestType;
        public final int bRequest;
        public final int wvalue;
        public final int wIndex;

        Order(int bmRequestType, int bRequest, int wvalue, int wIndex) {
            this.bmRequestType = bmRequestType;
            this.bRequest = bRequest;
            this.wvalue = wvalue;
            this.wIndex = wIndex;
        }
    }
}
