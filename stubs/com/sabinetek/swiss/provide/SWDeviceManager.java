package com.sabinetek.swiss.provide;

import com.sabinetek.swiss.provide.enums.State;
import com.sabinetek.swiss.provide.listeren.OnReadListener;

/**
 * Stand-in for the sabinetek BLE mic (a device, not rebuilt). No mic is connected unless
 * setConnected(true) says so; it keeps the effect values set on it and reads them back. It
 * captures no sound: a recording ends when stopped, or at once when no mic is connected.
 */
public class SWDeviceManager {
    private static final SWDeviceManager INSTANCE = new SWDeviceManager();

    private boolean connected;
    private int monitor;
    private int reverber;
    private State musicMix = State.CLOSE;
    private State agc = State.CLOSE;
    private OnReadListener reader;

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

    public void startAutoRecord(OnReadListener listener, boolean monitorOn, boolean musicOn) {
        reader = listener;
        if (!connected) stopAutoRecord();
    }

    public void stopAutoRecord() {
        OnReadListener l = reader;
        reader = null;
        if (l != null) l.onReadEnd();
    }
}
