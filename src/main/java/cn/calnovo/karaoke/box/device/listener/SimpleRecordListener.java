/*
 * Implements every RecordListener call as a no-op, so callers override only the calls they need.
 * RecorderManager uses such listeners for recording start, time, volume, stop and errors.
 */
package cn.calnovo.karaoke.box.device.listener;

import cn.calnovo.karaoke.box.device.Recorder;

/**
 * A RecordListener that ignores everything, for listeners that want only some of the calls.
 */
public class SimpleRecordListener implements Recorder.RecordListener {
    @Override
    public void onEncodeProgress(int progress, String path) {
    }

    @Override
    public void onRecordStart() {
    }

    @Override
    public void onEncodeComplete() {
    }

    @Override
    public void onRecordTime(long recordTime) {
    }

    @Override
    public void onRecordStop() {
    }

    /**
     * Ignored by default, so a subclass that must react to a failed start, which RecorderManager
     * reports as -1, has to override this.
     */
    @Override
    public void onRecordError(int code) {
    }

    @Override
    public void onVolumeChanged(int volume) {
    }

    @Override
    public void onEncodeError(int reason) {
    }
}
