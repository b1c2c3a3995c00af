/*
 * Records the device microphone into an MP3 file on a background thread. startRecording opens the
 * microphone and starts the thread, which reads PCM, encodes it and reports volume and progress to
 * the callback. getRecordFile clears the recording flag, which ends the loop. The thread then
 * closes the encoder and sets finished, so callers poll isFinished before using the file. Volatile
 * flags are the only state the caller's thread and the recording thread share.
 */
package com.calnovo.karaoke.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import cn.calnovo.karaoke.box.device.Recorder;
import cn.calnovo.karaoke.box.device.sabine.Mp3Encoder;

import com.calnovo.karaoke.recorder.callback.RecordCallback;
import com.orhanobut.logger.Logger;

import java.io.File;

/**
 * Records the box's own microphone (AudioRecord, 44.1 kHz mono 16-bit) and encodes it to MP3 as
 * it goes. The file is complete (isFinished) once the recording thread has flushed it after stop.
 */
public class EncodingRecorder implements Recorder {
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 1;

    /**
     * Read by the recording loop on every pass, so clearing it from any thread stops the loop
     * after the current read.
     */
    private volatile boolean recording;
    /**
     * Starts true so that a recorder that never recorded reports finished; it is set false for
     * each new recording and true again only at the very end of the flush.
     */
    private volatile boolean finished = true;
    /**
     * When true at the end of the flush, the encoded file is deleted.
     */
    private volatile boolean discard;
    /**
     * Milliseconds of audio recorded so far, written by the recording thread and read through
     * getPosition.
     */
    private volatile long position;
    private Mp3Encoder encoder;
    private Thread thread;

    @Override
    public void init(Context context) {
        // Also stops any running loop, and because discard is now set, that recording's file is
        // deleted when its thread ends.
        discard = true;
        recording = false;
    }

    @Override
    public int getVolumeLevel(int level) {
        // The level is passed through unchanged.
        return level;
    }

    @Override
    public boolean isAvailable(Context context) {
        // getMinBufferSize returns a negative error code when the device does not support this
        // format, so only a positive size counts as available.
        return AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0;
    }

    @Override
    public boolean isReady() {
        return recording;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    /**
     * Throws IllegalStateException when the microphone cannot be opened.
     */
    @Override
    public synchronized void startRecording(Context context, String filename, RecordCallback listener) {
        // A second start while already recording is ignored.
        if (recording) return;
        if (thread != null) {
            // The encoder library holds one file at a time: the last one is flushed first.
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The buffer is at least 44100 / 5 * 2 = 17640 bytes: 8820 16-bit mono samples, or 200 ms
        // of audio per read.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5 * 2);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            throw new IllegalStateException("microphone not available");
        }
        encoder = new Mp3Encoder(SAMPLE_RATE, CHANNELS, filename);
        // Flags are reset before the thread starts; if recording were still false, the loop would
        // exit at once.
        position = 0L;
        discard = false;
        finished = false;
        recording = true;
        audioRecord.startRecording();
        if (listener != null) listener.onRecordStart();
        // The thread keeps its own reference, so a later start that replaces the field does not
        // change the encoder that this thread closes.
        Mp3Encoder fileEncoder = encoder;
        thread = new Thread(() -> record(audioRecord, fileEncoder, bufferSize, listener), "EncodingRecorder");
        thread.start();
    }

    private void record(AudioRecord audioRecord, Mp3Encoder fileEncoder, int bufferSize, RecordCallback listener) {
        byte[] buffer = new byte[bufferSize];
        long bytes = 0L;
        long lastNotify = 0L;
        try {
            while (recording) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                // Zero or a negative error code from read is skipped without counting bytes.
                if (read <= 0) continue;
                bytes += read;
                // Two bytes per mono sample, so 88200 bytes make 1000 ms.
                position = bytes * 1000L / (SAMPLE_RATE * CHANNELS * 2);
                fileEncoder.encode(buffer, read, CHANNELS);
                if (listener != null) {
                    listener.onVolumeChanged(rms(buffer, read));
                    // Progress fires once for each full second of audio; with 200 ms reads, that
                    // is about every fifth read.
                    if (position - lastNotify >= 1000L) {
                        lastNotify = position;
                        listener.onProgress(position);
                    }
                }
            }
        } catch (Exception e) {
            Logger.d(e.toString());
        } finally {
            // The flush runs even after an exception, and finished is set last so that isFinished
            // turns true only once the file is closed or deleted.
            audioRecord.stop();
            audioRecord.release();
            fileEncoder.close();
            if (discard) fileEncoder.getFile().delete();
            finished = true;
        }
    }

    /**
     * Samples are 16-bit little-endian, so the low byte is masked and the high byte keeps its
     * sign. Bytes 0x00, 0x80 give -32768. An odd trailing byte is ignored, and zero samples give
     * 0.
     */
    private static int rms(byte[] data, int length) {
        long sum = 0;
        int count = length / 2;
        for (int i = 0; i < count; i++) {
            short sample = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
            sum += sample * sample;
        }
        return count == 0 ? 0 : (int) Math.sqrt((double) sum / count);
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public File getRecordFile(Context context) {
        // Doubles as the stop call; the file is complete only after isFinished turns true.
        recording = false;
        return encoder == null ? null : encoder.getFile();
    }
}
