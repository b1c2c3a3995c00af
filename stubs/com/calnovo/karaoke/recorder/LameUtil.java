package com.calnovo.karaoke.recorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

/**
 * Stand-in for the recorder library's native LAME binding (one encoder at a time, static calls).
 * It hands on to jump3r, a Java port of LAME served by Maven Central.
 */
public final class LameUtil {
    private static LameEncoder encoder;
    private static int channels;

    private LameUtil() {
    }

    public static synchronized void init(int inSampleRate, int inChannels, int outSampleRate, int outBitrate, int quality) {
        close();
        channels = inChannels;
        AudioFormat format = new AudioFormat(inSampleRate, 16, inChannels, true, false);
        encoder = new LameEncoder(format, outBitrate,
                inChannels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO, quality, false);
    }

    /**
     * Encodes samples of the left and right channel (the same array for mono) into mp3buf and
     * gives the number of bytes written.
     */
    public static synchronized int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        if (encoder == null) return -1;
        byte[] pcm = new byte[samples * channels * 2];
        int p = 0;
        for (int i = 0; i < samples; i++) {
            p = put(pcm, p, left[i]);
            if (channels == 2) p = put(pcm, p, right[i]);
        }
        int chunk = encoder.getPCMBufferSize() / (channels * 2) * (channels * 2);
        byte[] out = new byte[encoder.getMP3BufferSize()];
        int written = 0;
        for (int offset = 0; offset < pcm.length; offset += chunk) {
            int n = encoder.encodeBuffer(pcm, offset, Math.min(chunk, pcm.length - offset), out);
            if (written + n > mp3buf.length) return -1;
            System.arraycopy(out, 0, mp3buf, written, n);
            written += n;
        }
        return written;
    }

    private static int put(byte[] pcm, int p, short sample) {
        pcm[p] = (byte) sample;
        pcm[p + 1] = (byte) (sample >> 8);
        return p + 2;
    }

    /**
     * Writes the last frames into mp3buf and gives their length.
     */
    public static synchronized int flush(byte[] mp3buf) {
        if (encoder == null) return 0;
        byte[] out = new byte[Math.max(mp3buf.length, encoder.getMP3BufferSize())];
        int n = encoder.encodeFinish(out);
        n = Math.min(n, mp3buf.length);
        System.arraycopy(out, 0, mp3buf, 0, Math.max(n, 0));
        return n;
    }

    public static synchronized void close() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }
}
