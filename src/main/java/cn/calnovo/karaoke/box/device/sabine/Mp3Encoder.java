/*
 * Encodes 16-bit little-endian PCM audio into an MP3 file through the LameUtil wrapper and writes
 * each encoded chunk straight to a RandomAccessFile. The constructor prepares an empty output file
 * and initializes the encoder. encode can then be called any number of times. close flushes the
 * remaining frames into a buffer whose size was recorded by the most recent encode call, then
 * releases the encoder and the file.
 */
package cn.calnovo.karaoke.box.device.sabine;

import com.orhanobut.logger.Logger;

import com.calnovo.karaoke.recorder.LameUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Mp3Encoder {
    /**
     * Byte size of the output buffer used by the last encode call; close reuses it for the flush
     * buffer, and it stays 0 if encode never ran.
     */
    private int outBufferSize = 0;
    private RandomAccessFile randomAccessFile;
    private File file;

    public Mp3Encoder(int sampleRate, int channels, String filePath) {
        // The suffix is appended to the given path, so "/a/b/take" becomes "/a/b/take.mp3".
        file = prepareFile(new File(filePath + ".mp3"));
        try {
            randomAccessFile = new RandomAccessFile(file, "rw");
        } catch (Exception e) {
            Logger.d(e.toString());
            // On failure the empty file still exists, randomAccessFile stays null and
            // LameUtil.init is skipped.
            return;
        }
        // The same sample rate is passed in both rate positions.
        LameUtil.init(sampleRate, channels, sampleRate, 128, 5);
    }

    /**
     * Creates the grandparent and then the parent directory if absent, deletes any existing file
     * and creates an empty one. The path must have both a parent and a grandparent. A creation
     * error is only logged, so the returned File may not exist.
     */
    private File prepareFile(File file) {
        if (!file.getParentFile().getParentFile().exists()) file.getParentFile().getParentFile().mkdirs();
        if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
        if (file.exists()) file.delete();
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Logger.d(e.toString());
            }
        }
        return file;
    }

    public void close() {
        try {

            byte[] buffer = new byte[outBufferSize];
            int outputBytes = LameUtil.flush(buffer);
            if (outputBytes > 0) {
                randomAccessFile.write(buffer, 0, outputBytes);
            }
            LameUtil.close();

            if (randomAccessFile != null) {
                randomAccessFile.close();
                randomAccessFile = null;
            }
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    public File getFile() {
        return file;
    }

    public void encode(byte[] data, int length, int channels) throws IOException {
        if (data != null && length > 1) {
            short[] left;
            short[] right;
            // Two bytes make one sample and an odd trailing byte is dropped: a length of 4097
            // gives 2048 samples.
            short[] buffer = new short[length / 2];
            ByteBuffer source = ByteBuffer.wrap(data, 0, length);
            source.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buffer);
            if (channels == 2) {
                // Split interleaved stereo samples into left and right channels
                int frames = buffer.length / 2;
                left = new short[frames];
                right = new short[frames];

                for (int i = 0; i < frames; ++i) {
                    left[i] = buffer[i * 2];
                    right[i] = buffer[i * 2 + 1];
                }
            } else {
                // For mono the same array is passed as both channels.
                left = buffer;
                right = buffer;
            }


            // Output size is 1.25 bytes per frame plus 7200. For example, 4096 stereo bytes give
            // 2048 samples and 1024 frames, so the buffer is 1280 + 7200 = 8480 bytes.
            int bufferSize = (int) (1.25D * (double) left.length + 7200.0D);
            byte[] mp3buffer = new byte[bufferSize];
            outBufferSize = bufferSize;
            int outputBytes = LameUtil.encode(left, right, left.length, mp3buffer);
            if (outputBytes > 0) {
                randomAccessFile.write(mp3buffer, 0, outputBytes);
            }
        }
    }
}
