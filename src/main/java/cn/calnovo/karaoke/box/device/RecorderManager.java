package cn.calnovo.karaoke.box.device;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.calnovo.karaoke.box.app.App;
import cn.calnovo.karaoke.box.device.sabine.Mp3Recorder;
import cn.calnovo.karaoke.box.dialog.recorder.RecorderType;
import cn.calnovo.karaoke.box.model.event.EventRecorderType;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.utils.dongle.MicDongleManager;

import com.calnovo.karaoke.recorder.EncodingRecorder;
import com.calnovo.karaoke.recorder.callback.RecordCallback;
import com.orhanobut.logger.Logger;
import com.sabinetek.swiss.provide.SWDeviceManager;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The recording service: picks the recorder for the mic that is attached (the BLE mic, else the
 * box's own microphone), runs one recording at a time and reports it to a RecordListener. It also
 * starts and stops the USB mic dongle, whose effects then apply.
 */
public class RecorderManager {
    private static volatile RecorderManager instance;

    private Recorder recorder;
    private Recorder.RecordListener listener;
    private volatile boolean dongleStarted;

    public static RecorderManager getInstance() {
        if (instance == null) {
            synchronized (RecorderManager.class) {
                if (instance == null) {
                    instance = new RecorderManager();
                }
            }
        }
        return instance;
    }

    public boolean isBleMode() {
        return SWDeviceManager.getInstance().isConnected();
    }

    /**
     * The dongle counts once it has answered the handshake.
     */
    public boolean isDongleMode() {
        return dongleStarted && MicDongleManager.getInstance().getProtocolVersion() > 0;
    }

    public boolean hasExternalMic() {
        return isBleMode();
    }

    public boolean hasDongleMic() {
        return isDongleMode();
    }

    /**
     * No device model is kept out of recording and the dongle in this build.
     */
    public boolean isNotBlacklistedDevice() {
        return true;
    }

    /**
     * A mic to record from: the BLE mic, the dongle or the box's own microphone.
     */
    public boolean isRecorderSupported(Context context) {
        return hasExternalMic() || hasDongleMic()
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    public boolean isAvailable(Context context) {
        return isRecorderSupported(context);
    }

    public boolean isEnabled() {
        return isRecorderSupported(App.getInstance());
    }

    /**
     * True when recording is allowed; otherwise asks for it and gives false.
     */
    public boolean checkPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 17);
        return false;
    }

    public synchronized boolean isReady() {
        return recorder != null && recorder.isReady();
    }

    /**
     * The microphone is being recorded.
     */
    public synchronized boolean isRecording() {
        return recorder != null && recorder.isReady();
    }

    public synchronized long getPosition() {
        return recorder == null ? 0L : recorder.getPosition();
    }

    public long getRecordDuration() {
        return getPosition();
    }

    /**
     * The RMS amplitude of the samples (0..32767) as a wave height 0..100: 30 dB and below is 0,
     * 80 dB and above is 100.
     */
    public int convertVolume(int volume) {
        int level = recorder == null ? volume : recorder.getVolumeLevel(volume);
        if (level <= 0) {
            return 0;
        }
        double db = 20 * Math.log10(level);
        return (int) Math.max(0, Math.min(100, (db - 30) * 2));
    }

    public synchronized void startRecord(Context context, String path, Recorder.RecordListener recordListener) {
        listener = recordListener;
        recorder = Recorder.getInstance(isBleMode() ? Mp3Recorder.class : EncodingRecorder.class);
        try {
            recorder.startRecording(context, path, new RecordCallback() {
                @Override
                public void onRecordStart() {
                    if (recordListener != null) recordListener.onRecordStart();
                }

                @Override
                public void onProgress(long time) {
                    if (recordListener != null) recordListener.onRecordTime(time);
                }

                @Override
                public void onVolumeChanged(int volume) {
                    if (recordListener != null) recordListener.onVolumeChanged(volume);
                }
            });
        } catch (Exception e) {
            Logger.d(e.toString());
            if (recordListener != null) recordListener.onRecordError(-1);
        }
    }

    /**
     * Ends the recording and gives its file; the file is complete once the recorder isFinished.
     */
    public synchronized File stopRecord(Context context) {
        if (recorder == null) {
            return null;
        }
        File file = recorder.getRecordFile(context);
        RecordSessionHelper.getInstance().setLastTake(file);
        if (listener != null) {
            listener.onRecordStop();
        }
        return file;
    }

    /**
     * Ends the session; a recording still running is dropped with its file.
     */
    public synchronized void release(Context context) {
        if (recorder != null) {
            recorder.init(context);
        }
        recorder = null;
        listener = null;
    }

    /**
     * Mixing the voice into the song needs the song's audio decoded, which this build cannot do.
     */
    public boolean isMixSupported() {
        return false;
    }

    public synchronized void startMix(RecordMusicInfo info) {
        if (listener != null) {
            listener.onEncodeError(-1);
        }
    }

    /**
     * Connects the dongle and shakes hands with it off the main thread; once it answers, its
     * stored effect values are sent and the effect screens are told.
     */
    public void startDongle() {
        Observable.fromCallable(() -> {
                    MicDongleManager manager = MicDongleManager.getInstance();
                    manager.init(App.getInstance());
                    return manager.connectDongle() && manager.handshake();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ok -> {
                    dongleStarted = ok;
                    if (ok) {
                        applyDongleEffects();
                        EventBus.getDefault().post(new EventRecorderType(true, RecorderType.DONGLE));
                    }
                }, e -> Logger.d(e.toString()));
    }

    public void stopDongle() {
        if (dongleStarted) {
            dongleStarted = false;
            EventBus.getDefault().post(new EventRecorderType(false, RecorderType.DONGLE));
        }
    }

    private void applyDongleEffects() {
        MicDongleManager manager = MicDongleManager.getInstance();
        PreferenceStore store = PreferenceStore.getInstance();
        int version = manager.getProtocolVersion();
        manager.setVoice(Integer.parseInt(store.getString("MONITOR_DONGLE" + version, "8")));
        manager.setReverb(Integer.parseInt(store.getString("REVB_DONGLE" + version, "2")));
        manager.setOutputModel(Integer.parseInt(store.getString("OUTPUT_MODEL_DONGLE" + version, "1")));
    }
}
