package cn.calnovo.karaoke.box.device;

import android.content.Context;

import com.calnovo.karaoke.recorder.callback.RecordCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One way of recording the singer: the BLE mic (Mp3Recorder) or the box's own microphone
 * (EncodingRecorder). Each kind is kept once, by getInstance.
 */
public interface Recorder {

    /**
     * Stops a recording that is running and drops its file.
     */
    void init(Context context);

    int getVolumeLevel(int level);

    boolean isAvailable(Context context);

    /**
     * True while a recording runs.
     */
    boolean isReady();

    /**
     * Records into filename + ".mp3".
     */
    void startRecording(Context context, String filename, RecordCallback listener);

    /**
     * Milliseconds recorded.
     */
    long getPosition();

    /**
     * Ends the recording and gives its file.
     */
    File getRecordFile(Context context);

    /**
     * True once the file of the last recording is complete.
     */
    default boolean isFinished() {
        return !isReady();
    }

    static Recorder getInstance(Class<? extends Recorder> type) {
        synchronized (Instances.MAP) {
            Recorder recorder = Instances.MAP.get(type);
            if (recorder == null) {
                try {
                    recorder = type.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                Instances.MAP.put(type, recorder);
            }
            return recorder;
        }
    }

    final class Instances {
        private static final Map<Class<? extends Recorder>, Recorder> MAP = new HashMap<>();

        private Instances() {
        }
    }

    /**
     * What RecorderManager reports about a recording and its file.
     */
    interface RecordListener {
        void onEncodeProgress(int progress, String path);

        void onRecordStart();

        void onEncodeComplete();

        void onRecordTime(long recordTime);

        void onRecordStop();

        void onRecordError(int code);

        void onVolumeChanged(int volume);

        void onEncodeError(int reason);
    }
}
