/*
 * Dialog content that renders a string as a QR code: createView inflates a layout, encodes the
 * content into a square bitmap and loads it through Glide into the image view at that size, and
 * onShow clears that Glide load from the view. layoutId and qrSize both start at 0 and nothing
 * here changes layoutId, so the built-in layout is used and the size comes from a dimension
 * resource.
 */
package cn.calnovo.karaoke.box.dialog.contenter.impl;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.QrCodeEncoder;

import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.calnovo.sdk.util.glide.GlideOptions;
import com.calnovo.ui.dialog.DialogHolder;

public class QrCodeContenter extends DialogHolder<Object> {
    private int layoutId;
    private String content;
    private int qrSize;
    ImageView qrImageView;

    public QrCodeContenter(String content){
        this.content = content;
    }

    @Override
    public View createView(Context context, ViewGroup root) {
        View view = null;
        // A layoutId of zero or less selects the built-in QR layout.
        if(layoutId<=0){
            view = LayoutInflater.from(context).inflate(R.layout.dialog_contenter_qrcode, root, false);
        }else{
            view = LayoutInflater.from(context).inflate(layoutId, root, false);
        }

        // Null or empty content skips encoding, and qrImageView stays unset.
        if(!TextUtils.isEmpty(content)){
            // A qrSize of zero or less falls back to the dimension resource; the result is stored,
            // so later calls reuse it.
            qrSize = qrSize<=0?context.getResources().getDimensionPixelSize(R.dimen.fragment_myrecorder_qrcodesize):qrSize;
            Bitmap bitmap = QrCodeEncoder.getInstance().encodeQrCode(content, BarcodeFormat.QR_CODE, null,qrSize,qrSize,null);
            qrImageView = view.findViewById(R.id.dialog_qrshared_image);
            Glide.with(dialog).load(bitmap).apply(GlideOptions.getInstance().createRequestOptions().override(qrSize)).into(qrImageView);

        }
        return view;
    }

    /**
     * Returns false, so no key is consumed here.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
        return false;
    }



    @Override
    public void onShow() {
        try {
            // Any exception while clearing is logged and ignored.
            Glide.with(dialog).clear(qrImageView);
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

}
