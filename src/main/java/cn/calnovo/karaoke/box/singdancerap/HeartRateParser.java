/*
 * Reads a bpm from a flags-prefixed byte array, returning 0 for null, short or truncated input.
 */
package cn.calnovo.karaoke.box.singdancerap;

public final class HeartRateParser {
    public static final HeartRateParser INSTANCE = new HeartRateParser();

    private HeartRateParser() {
    }

    public final int parseBpm(byte[] raw) {
        if (raw == null || raw.length < 2) {
            return 0;
        }
        int flags = raw[0] & 0xFF;
        // 标志位最低位为 1 时心率值为 16 位（小端）
        if ((flags & 0x01) != 0) {
            // Example: {0x01, 0x2C, 0x01} gives 0x2C | 0x100 = 300.
            return raw.length >= 3 ? (raw[1] & 0xFF) | ((raw[2] & 0xFF) << 8) : 0;
        }
        return raw[1] & 0xFF;
    }
}
