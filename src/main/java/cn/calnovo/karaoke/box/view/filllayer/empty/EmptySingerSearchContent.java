/*
 * Builds the empty singer-search placeholder. It shows an optional notice and, when QR content is
 * given, a QR code with the round icon drawable as its logo. The encoded bitmap belongs to this
 * object until recycle releases it, which UniformFillLayer calls after removing the views that
 * draw it.
 */
package cn.calnovo.karaoke.box.view.filllayer.empty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.QrCodeEncoder;
import cn.calnovo.karaoke.box.view.filllayer.LayerContent;

import com.google.zxing.BarcodeFormat;

import me.jessyan.autosize.utils.AutoSizeUtils;

public class EmptySingerSearchContent implements LayerContent {
    private Bitmap qrBitmap;
    private String notice;
    private String qrContent;

    public EmptySingerSearchContent(String notice, String qrContent) {
        this.notice = notice;
        this.qrContent = qrContent;
    }

    @Override
    public View getFocusView() {
        // No focus view, so the layer registers no focus listener for this content.
        return null;
    }

    @Override
    public View createView(Context context, ViewGroup parent) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.filllayer_empty_singer_search, parent, false);
        if (!TextUtils.isEmpty(notice)) {
            ((TextView) rootView.findViewById(R.id.tv_filllayer_notice)).setText(notice);
        }
        if (!TextUtils.isEmpty(qrContent)) {
            ImageView qrImage = rootView.findViewById(R.id.iv_qr);
            // 340 layout millimetres per side, converted to pixels, so this code is larger than
            // the layer's built-in QR at 300.
            int qrWidth = AutoSizeUtils.mm2px(context, 340);
            Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_round, null);
            qrBitmap = QrCodeEncoder.getInstance().encodeQrCodeWithLogo(qrContent, BarcodeFormat.QR_CODE, null, qrWidth, qrWidth, null, logo);
            qrImage.setImageBitmap(qrBitmap);
            // The encoded text is kept on the image as its tag.
            qrImage.setTag(qrContent);
        }
        return rootView;
    }

    @Override
    public void recycle() {
        // The null check makes repeated calls harmless, and clearing the field lets a later
        // createView make a fresh bitmap.
        if (qrBitmap != null) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
    }
}
