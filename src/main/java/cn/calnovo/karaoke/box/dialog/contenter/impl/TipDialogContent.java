/*
 * Reuses the login layout with the scan hint. The code bitmap is loaded in onShow, not in
 * createView, so createView must run first to set qrView.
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
import cn.calnovo.karaoke.box.open.R;

import com.calnovo.ui.dialog.DialogHolder;

import me.jessyan.autosize.utils.AutoSizeUtils;

/**
 * The phone tip: the code that lets a phone choose songs for this device.
 */
public class TipDialogContent extends DialogHolder<Object> {
    private ImageView qrView;

    @Override
    public View createView(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_contenter_login, parent, false);
        qrView = view.findViewById(R.id.dialog_login_qr);
        ((TextView) view.findViewById(R.id.dialog_login_tip)).setText(R.string.qrcode_scan_hint);
        return view;
    }

    @Override
    public void onShow() {
        // 300 is turned into pixels by mm2px, giving a square bitmap.
        int size = AutoSizeUtils.mm2px(qrView.getContext(), 300);
        AppSettings.getInstance().loadQrBitmap(size, size, bitmap -> {
            // The bitmap is applied only while qrView is still set.
            if (qrView != null) qrView.setImageBitmap(bitmap);
        });
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        return false;
    }
}
