/*
 * Dialog content shown while recording: an animated wave line whose height follows setVolume, a
 * message line, and a stop button that is made visible when the setting enables it. createView
 * starts the animation and registers this holder on the default EventBus; onShow undoes both,
 * unregistering, stopping the wave and releasing it later on the main thread. While the holder is
 * registered, each EventRecorder event is passed on to RecorderDialogController.
 */
package cn.calnovo.karaoke.box.dialog.contenter.impl;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.databinding.DialogRecordingBinding;
import cn.calnovo.karaoke.box.device.RecorderManager;
import cn.calnovo.karaoke.box.dialog.recorder.RecorderDialogController;
import cn.calnovo.karaoke.box.model.event.EventRecorder;

import com.jaygoo.widget.wlv.WaveLineView;
import com.calnovo.ui.dialog.DialogHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecordingContenter extends DialogHolder {
    private TextView messageView;
    private WaveLineView waveView;

    private DialogRecordingBinding binding;

    @Override
    public View createView(Context context, ViewGroup root) {
        binding = DialogRecordingBinding.inflate(LayoutInflater.from(context), root, false);
        messageView = binding.recordMessage;
        waveView = binding.recordWave;

        ImageView stopImageView = binding.recordStop;
        // When the setting is off, the button keeps the visibility set in the layout; the click
        // listener is attached either way.
        if(AppSettings.getInstance().isStopButtonEnabled()){
            stopImageView.setVisibility(View.VISIBLE);
        }
        stopImageView.setOnClickListener(v-> onStopClick(v));
        // Volume is zeroed before the animation starts, so the wave begins flat.
        waveView.setVolume(0);
        waveView.startAnim();
        // Each registration must be undone by onShow before createView runs again, because
        // EventBus rejects registering the same subscriber twice.
        EventBus.getDefault().register(this);
        return binding.getRoot();
    }

    @Override
    public void onShow() {
        EventBus.getDefault().unregister(this);
        waveView.stopAnim();
        // This work is posted to the main thread and any exception there is dropped. Once it
        // finishes, waveView is null and setVolume does nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    waveView.release();
                    waveView = null;
                    binding = null;
                }catch (Exception e){

                }
            }
        });
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
        return false;
    }



    /**
     * 停止按钮点击事件
     */
    private void onStopClick(View view){
        // Closes the dialog through the holder's dialog reference.
        dialog.dismissOnLifecycle();
    }

    /**
     * 获取录音时间
     */
    public long getRecordedDuration(){
        try {
            // Elapsed position from RecorderManager; any exception gives 0.
            return RecorderManager.getInstance().getPosition();
        } catch (Exception e) {
            Logger.d(e.toString());
        }
        return 0;
    }

    public void setMessage(String message){
        if(messageView!=null){
            messageView.setText(message);
        }
    }

    public void setVolume(int level){
        if(waveView!=null){
            // Negative levels are clamped: -5 becomes 0, while 40 stays 40.
            waveView.setVolume(level < 0 ? 0 : level);
        }
    }

    /**
     * MAIN_ORDERED always queues delivery on the main thread, even when the event is posted there,
     * so the poster never runs the controller inline.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void handleEvent(EventRecorder event) {
        RecorderDialogController.getInstance().handleEvent(event);
    }
}
