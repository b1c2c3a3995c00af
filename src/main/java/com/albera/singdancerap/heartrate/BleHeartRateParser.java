package com.albera.singdancerap.heartrate;

/**
 * Standard BLE Heart Rate Measurement (0x2A37) payload parsing.
 *
 * Byte 0: Flags  bit0: 0 -> uint8 HR (BPM), 1 -> uint16 HR (BPM)
 * Byte 1..: HR value (1 or 2 bytes). Remaining fields are ignored.
 */
public final class BleHeartRateParser {
    public static final BleHeartRateParser INSTANCE = new BleHeartRateParser();

    private BleHeartRateParser() {
    }

    /** Returns BPM on success, 0 if the packet can't be parsed. */
    public final int parse(byte[] value) {
        // Two bytes is the minimum: the flags byte plus a uint8 value. A reading of 0 returns the
        // same 0 as a rejected packet.
        if (value == null || value.length < 2) {
            return 0;
        }

        int flags = value[0] & 0xFF;
        boolean uint16 = (flags & 0x01) != 0;

        int hr;
        if (uint16) {
            // A uint16 value needs bytes 1 and 2, so three bytes are required.
            if (value.length < 3) {
                return 0;
            }
            // Little-endian: bytes 0x2C, 0x01 give 0x012C = 300 BPM.
            hr = (value[1] & 0xFF) | ((value[2] & 0xFF) << 8);
        } else {
            hr = value[1] & 0xFF;
        }
        return hr;
    }
}
