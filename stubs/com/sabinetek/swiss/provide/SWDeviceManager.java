package com.sabinetek.swiss.provide;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.sabinetek.swiss.provide.enums.State;
import com.sabinetek.swiss.provide.listeren.OnReadListener;

import java.util.Arrays;

/**
 * Stand-in for the sabinetek BLE mic (a device, not rebuilt). No mic is connected unless
 * setConnected(true) says so; it keeps the effect values set on it and reads them back. While a mic
 * is connected, auto-record hands on what the microphone hears (AudioRecord, 44.1 kHz stereo 16-bit)
 * with the byte count and milliseconds so far; it ends when stopped, or at once when no mic is
 * connected.
 */
public class SWDeviceManager {
    private static final SWDeviceManager INSTANCE = new SWDeviceManager();

    private boolean connected;
    private int monitor;
    private int reverber;
    private State musicMix = State.CLOSE;
    private State agc = State.CLOSE;
    private volatile OnReadListener reader;
    private Thread capture;

    public static SWDeviceManager getInstance() {
        return INSTANCE;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        if (!connected) stopAutoRecord();
    }

    public void disconnect() {
        setConnected(false);
    }

    public void setMonitor(int monitor) { this.monitor = monitor; }

    public int getMonitor() { return monitor; }

    public void setReverber(int reverber) { this.reverber = reverber; }

    public int getReverber() { return reverber; }

    public void setMusicMix(State musicMix) { this.musicMix = musicMix; }

    public State getMusicMix() { return musicMix; }

    public void setAgc(State agc) { this.agc = agc; }

    public State getAgc() { return agc; }

    public synchronized void startAutoRecord(OnReadListener listener, boolean monitorOn, boolean musicOn) {
        reader = listener;
        if (!connected) {
            stopAutoRecord();
            return;
        }
        capture = new Thread(() -> capture(listener), "SWDeviceManager");
        capture.start();
    }

    private void capture(OnReadListener listener) {
        int size = Math.max(AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT), 17640);
        size = (size + 3) / 4 * 4; // whole frames
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, size);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            return;
        }
        record.startRecording();
        byte[] buffer = new byte[size];
        long total = 0;
        while (reader == listener) {
            int n = record.read(buffer, 0, buffer.length);
            if (n <= 0) continue;
            total += n;
            listener.onRead(Arrays.copyOf(buffer, n), total, total * 1000 / (44100 * 4));
        }
        record.stop();
        record.release();
    }

    public void stopAutoRecord() {
        OnReadListener l;
        Thread t;
        synchronized (this) {
            l = reader;
            t = capture;
            reader = null;
            capture = null;
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (l != null) l.onReadEnd();
    }
}
