/*
 * Loads a binding QR code from BoxApi, renders it to a bitmap and switches the views between
 * loading, QR image, and error with retry. loadQrCode cancels any earlier request, takes a new
 * request number and subscribes; the bitmap is encoded on the computation scheduler and shown on
 * the main thread. Each callback carries its request number, and any later load or release
 * increments requestId, so late results are dropped and their bitmaps recycled. release is
 * one-way: it cancels work, removes the retry listener and image, and nulls every view reference,
 * after which loadQrCode does nothing.
 */
package cn.calnovo.karaoke.box.dialog.contenter.impl;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.model.net.FitnessBindQrcodeEnvelope;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.QrCodeEncoder;

import com.google.zxing.BarcodeFormat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

final class HeartRateBindQrHolder {

    /**
     * Edge length in pixels of the square QR bitmap, read once from a dimension resource.
     */
    private final int qrSize;

    private View rootView;
    private ImageView qrImageView;
    private ProgressBar loadingBar;
    private TextView errorText;
    private TextView guideText;
    private TextView retryText;

    private Disposable disposable2;
    /**
     * Number of the latest request; callbacks carrying a different number are stale. Example: the
     * first load takes 1 and a retry takes 2, so a late result of request 1 fails the 1 != 2
     * check.
     */
    private int requestId;
    private boolean released;

    HeartRateBindQrHolder(View rootView) {
        this.rootView = rootView;
        qrImageView = (ImageView) rootView.findViewById(R.id.iv_heart_rate_bind_qr);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.pb_heart_rate_bind_loading);
        errorText = (TextView) rootView.findViewById(R.id.tv_heart_rate_bind_error);
        guideText = (TextView) rootView.findViewById(R.id.tv_heart_rate_bind_guide);
        retryText = (TextView) rootView.findViewById(R.id.tv_heart_rate_bind_retry);
        qrSize = rootView.getResources().getDimensionPixelSize(R.dimen.heart_rate_bind_qr_size);
        retryText.setOnClickListener(this::onRetryClick);
    }

    void loadQrCode() {
        if (released) {
            return;
        }
        // Disposing stops delivery for the earlier request, and the new number below covers any
        // results already queued for the main thread.
        cancelPendingRequest();
        int currentRequestId = ++requestId;
        showLoading();
        // The first observeOn makes the map step, and so the QR encoding, run on the computation
        // scheduler. The second brings results back to the main thread for the view updates.
        disposable2 = BoxApi.getInstance()
                .getFitnessBindQrcode()
                .observeOn(Schedulers.computation())
                .map(data -> generateQrBitmap(data))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        bitmap -> onQrLoaded(currentRequestId, bitmap),
                        throwable -> onQrError(currentRequestId, throwable)
                );
    }

    void release() {
        if (released) {
            return;
        }
        released = true;
        // Incremented before cancelling so that callbacks already posted to the main thread see a
        // stale number and are ignored.
        requestId++;
        cancelPendingRequest();
        if (retryText != null) {
            retryText.setOnClickListener(null);
        }
        if (qrImageView != null) {
            qrImageView.setImageDrawable(null);
        }
        rootView = null;
        qrImageView = null;
        loadingBar = null;
        errorText = null;
        guideText = null;
        retryText = null;
    }

    private void cancelPendingRequest() {
        if (disposable2 != null && !disposable2.isDisposed()) {
            disposable2.dispose();
        }
        disposable2 = null;
    }

    /**
     * A null bitmap from the encoder is turned into an exception, so it reaches onQrError and
     * shows the same error state as a network failure.
     */
    private Bitmap generateQrBitmap(FitnessBindQrcodeEnvelope.Data data) throws Exception {
        Bitmap bitmap = QrCodeEncoder.getInstance().encodeQrCode(
                data.getQrcode(),
                BarcodeFormat.QR_CODE,
                null,
                qrSize,
                qrSize,
                null
        );
        if (bitmap == null) {
            throw new IllegalStateException("健身设备绑定二维码生成失败");
        }
        return bitmap;
    }

    private void onQrLoaded(int currentRequestId, Bitmap bitmap) throws Exception {
        showQrCode(currentRequestId, bitmap);
    }

    /**
     * The throwable is not inspected; every failure shows the same error and retry views.
     */
    private void onQrError(int currentRequestId, Throwable throwable) throws Exception {
        showError(currentRequestId);
    }

    private void onRetryClick(View view) {
        loadQrCode();
    }

    private void showError(int currentRequestId) {
        // Checking qrImageView as well means no view is touched once release has nulled them.
        if (released || currentRequestId != requestId || qrImageView == null) {
            return;
        }
        loadingBar.setVisibility(View.GONE);
        qrImageView.setImageDrawable(null);
        qrImageView.setVisibility(View.GONE);
        guideText.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        retryText.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        // Returns early if any view reference is null; loadQrCode already returns when released,
        // so this check only guards the view accesses.
        if (loadingBar == null || qrImageView == null || errorText == null || guideText == null || retryText == null) {
            return;
        }
        loadingBar.setVisibility(View.VISIBLE);
        qrImageView.setImageDrawable(null);
        qrImageView.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        guideText.setVisibility(View.GONE);
        retryText.setVisibility(View.GONE);
    }

    private void showQrCode(int currentRequestId, Bitmap bitmap) {
        // Results of stale or released requests are not shown; their bitmaps are recycled
        if (released || currentRequestId != requestId || qrImageView == null) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return;
        }
        // Shows the image and guide text and hides loading, error and retry, the reverse of
        // showError.
        loadingBar.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        retryText.setVisibility(View.GONE);
        qrImageView.setImageBitmap(bitmap);
        qrImageView.setVisibility(View.VISIBLE);
        guideText.setVisibility(View.VISIBLE);
    }
}
