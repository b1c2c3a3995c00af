package cn.calnovo.karaoke.box.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Turns 16-bit little-endian PCM bytes into samples.
 */
public class ByteConverter {
    private static final ByteConverter INSTANCE = new ByteConverter();

    public static ByteConverter getInstance() {
        return INSTANCE;
    }

    /**
     * An odd trailing byte is dropped.
     */
    public short[] toShorts(byte[] data) {
        short[] samples = new short[data.length / 2];
        ByteBuffer.wrap(data, 0, samples.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }
}
