/*
 * Records audio from the device's auto-record stream into an MP3 file and reports progress and
 * loudness to a RecordCallback. startRecording creates an Mp3Encoder and registers an
 * OnReadListener. Each onRead computes an RMS volume, may emit progress, and then encodes the
 * buffer. onReadEnd resets the counters and closes the encoder. The recording flag blocks a second
 * start until reset, and discardOnStop decides whether reset deletes the output file.
 */
package cn.calnovo.karaoke.box.device.sabine;

import android.content.Context;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.device.Recorder;
import cn.calnovo.karaoke.box.utils.ByteConverter;
import cn.calnovo.karaoke.box.utils.OssTokenManager;

import com.calnovo.karaoke.recorder.callback.RecordCallback;
import com.sabinetek.swiss.provide.SWDeviceManager;
import com.sabinetek.swiss.provide.listeren.OnReadListener;

import java.io.File;

public class Mp3Recorder implements Recorder {
    private Mp3Encoder encoder;

    private String filePath;

    private long elapsedMs;
    private long lastNotifyTime = 0L;

    private int channels = 2;
    private int sampleRate = 44100;

    /**
     * Computed once from the field defaults: 44100 × 2 × 16 / 8 = 176400 bytes per second.
     */
    private long bytesPerSecond = sampleRate * channels * 16 / 8;

    private RecordCallback listener;
    private int volume;
    private boolean recording = false;
    /**
     * Set by init and cleared by startRecording; when it is set, reset deletes the output file
     * before closing the encoder.
     */
    private boolean discardOnStop = false;

    private void feed(byte[] data, long length) {
        if (data == null) return;
        short[] samples = ByteConverter.getInstance().toShorts(data);
        // Volume uses the smaller of the converted sample count and length / 2 samples.
        computeVolume(samples, samples.length < ((int) (length / 2)) ? samples.length : (int) (length / 2));
    }

    private void createEncoder() {
        try {
            encoder = new Mp3Encoder(sampleRate, channels, filePath);
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    private void reset() {
        elapsedMs = 0L; lastNotifyTime = 0L; recording = false;
        // Only the delete depends on the flag; the flag is cleared on every reset.
        if (discardOnStop) encoder.getFile().delete(); discardOnStop = false;
        try {
            encoder.close();
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    @Override
    public void init(Context context) {
        // Stop recording and delete the file once the recording ends
        discardOnStop = true;
        SWDeviceManager.getInstance().stopAutoRecord();
    }

    @Override
    public int getVolumeLevel(int level) {
        return level;
    }

    @Override
    public boolean isAvailable(Context context) {
        return OssTokenManager.getInstance().isDeviceConnected();
    }

    @Override
    public boolean isReady() {
        return recording;
    }

    @Override
    public void startRecording(Context context, String filename, final RecordCallback listener) {
        this.listener = listener;
        this.filePath = filename;
        // Listener and path are replaced even while already recording, but no second encoder or
        // device listener is created.
        if (recording) return;
        recording = true; discardOnStop = false;
        createEncoder();
        if (this.listener != null) {
            this.listener.onRecordStart();
        }
        SWDeviceManager.getInstance().startAutoRecord(new OnReadListener() {

            @Override
            public void onRead(byte[] buffer, long length, long currentDuration) {
                try {
                    feed(buffer, length);
                    // Report progress about once per second of recorded audio
                    if (length - lastNotifyTime > bytesPerSecond) {
                        lastNotifyTime = length;
                        // Divides the byte count by 176400 bytes per second: a length of 352800
                        // gives 2.0 s, or 2000 ms.
                        elapsedMs = (long) ((double) length / (channels * sampleRate * 2) * 1000);
                        if (Mp3Recorder.this.listener != null) {
                            Mp3Recorder.this.listener.onProgress(elapsedMs);
                            Mp3Recorder.this.listener.onVolumeChanged(getVolumeLevel(volume));
                        }
                    }
                    // Encodes the whole buffer.length, independent of the length argument.
                    encoder.encode(buffer, buffer.length, channels);
                } catch (Exception e) {
                    Logger.d(e.toString());
                }
            }

            @Override
            public void onReadEnd() {
                reset();
            }
        },false,false);
    }

    @Override
    public long getPosition() {
        return elapsedMs;
    }

    @Override
    public File getRecordFile(Context context) {
        // Copies the path before auto record is stopped.
        File file = new File(encoder.getFile().getAbsolutePath());
        SWDeviceManager.getInstance().stopAutoRecord();
        return file;
    }

    /**
     * Stores the root mean square of the first readSize samples in volume. For example, samples 3
     * and -4 give (9 + 16) / 2 = 12.5 and sqrt ≈ 3.54, truncated to 3. A readSize of 0 leaves the
     * previous volume unchanged.
     */
    protected void computeVolume(short[] buffer, int readSize) {
        double sum = 0;
        for (int i = 0; i < readSize; ++i) {
            sum += buffer[i] * buffer[i];
        }
        if (readSize > 0) {
            double amplitude = sum / readSize;
            volume = (int) Math.sqrt(amplitude);
        }
    }
}
