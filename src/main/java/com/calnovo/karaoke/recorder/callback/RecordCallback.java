package com.calnovo.karaoke.recorder.callback;

/**
 * What a recorder reports while it records: the start, the time recorded (ms) and the volume
 * (RMS amplitude of the last samples).
 */
public interface RecordCallback {
    void onRecordStart();

    void onProgress(long time);

    void onVolumeChanged(int volume);
}
