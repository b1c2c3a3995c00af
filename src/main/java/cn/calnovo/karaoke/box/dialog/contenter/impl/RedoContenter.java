/*
 * Shows a centered listen message. setAudioPath starts playback of the given file through
 * RecordListenManager's shared instance, and stopAudio and onShow stop it. Nothing plays unless
 * the caller sets a path.
 */
package cn.calnovo.karaoke.box.dialog.contenter.impl;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.calnovo.karaoke.box.device.RecordListenManager;
import cn.calnovo.karaoke.box.open.R;

import com.calnovo.ui.dialog.DialogHolder;

/**
 * Listen-back content: plays the recorded file while the share or redo choice is shown.
 */
public class RedoContenter extends DialogHolder<Object> {

    @Override
    public View createView(Context context, ViewGroup parent) {
        TextView message = new TextView(context);
        message.setGravity(Gravity.CENTER);
        message.setText(R.string.listentest);
        return message;
    }

    public void setAudioPath(String path) {
        // Every call hands the path to the shared player.
        RecordListenManager.getInstance().play(path);
    }

    public void stopAudio() {
        RecordListenManager.getInstance().stop();
    }

    @Override
    public void onShow() {
        // Playback stops here, so the recording does not keep playing after this call.
        stopAudio();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return false;
    }
}
