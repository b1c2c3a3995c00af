/*
 * Dialog content for the end of a recording: a message line and a stop button shown when the
 * setting enables it, with the same EventBus wiring as the recording view. createView registers
 * the holder so EventRecorder events reach RecorderDialogController on the main thread, and onShow
 * unregisters it and drops the binding.
 */
package cn.calnovo.karaoke.box.dialog.contenter.impl;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.databinding.DialogContenterRecordsoverBinding;
import cn.calnovo.karaoke.box.dialog.recorder.RecorderDialogController;
import cn.calnovo.karaoke.box.model.event.EventRecorder;

import com.calnovo.ui.dialog.DialogHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecordsOverContenter extends DialogHolder {
    TextView messageView;

    private DialogContenterRecordsoverBinding binding;

    @Override
    public View createView(Context context, ViewGroup root) {
        binding = DialogContenterRecordsoverBinding.inflate(LayoutInflater.from(context), root, false);
        messageView = binding.recordMessage;
        ImageView stopImageView = binding.recordStop;
        // When the setting is off, the button keeps the visibility set in the layout.
        if(AppSettings.getInstance().isStopButtonEnabled()){
            stopImageView.setVisibility(View.VISIBLE);
        }
        stopImageView.setOnClickListener(v-> onStopClick(v));
        // Must be undone by the unregister in onShow before createView runs again, since EventBus
        // rejects a second registration of the same subscriber.
        EventBus.getDefault().register(this);
        return binding.getRoot();
    }

    private void onStopClick(View view){
        dialog.dismissOnLifecycle();
    }

    @Override
    public void onShow() {
        EventBus.getDefault().unregister(this);
        // messageView keeps its own reference, so setMessage still updates the text after the
        // binding is dropped.
        binding = null;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
        return false;
    }

    public void setMessage(String message){
        if(messageView!=null){
            messageView.setText(message);
        }
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread even for events posted from it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void handleEvent(EventRecorder event) {
        RecorderDialogController.getInstance().handleEvent(event);
    }
}
