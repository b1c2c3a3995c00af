/*
 * A single shared instance whose show builds a UniversalDialog with the notice title, the given
 * message resource and one focused OK button.
 */
package cn.calnovo.karaoke.box.dialog;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.calnovo.ui.dialog.UniversalDialog;

import cn.calnovo.karaoke.box.open.R;

/**
 * A notice dialog with one OK button, shown over the given activity (a FragmentActivity).
 */
public class TipDialog {
    private static final TipDialog instance = new TipDialog();

    public static TipDialog getInstance() {
        return instance;
    }

    public void show(Context context, int messageRes) {
        // The context is cast to FragmentActivity to reach its fragment manager, so any other kind
        // of context throws ClassCastException here.
        new UniversalDialog.Builder(((FragmentActivity) context).getSupportFragmentManager())
                .setTitleRes(R.string.notitce)
                .setContentRes(messageRes)
                .addButton(new UniversalDialog.ButtonConfig().setTextRes(R.string.ensure).setRequestFocus(true))
                .build()
                .showDialog();
    }
}
