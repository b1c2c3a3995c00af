/*
 * The constructor takes the popup config and a QrRequester. createView fills the image,
 * description and product line, asks the requester for the pay QR, and starts the countdown. The
 * QR request's Disposable and the countdown share one CompositeDisposable, which onShow clears. A
 * QR URL ending in .png is loaded as an image; any other URL is encoded into a bitmap sized to the
 * QR view's layout width. The popup itself reads neither uuid nor loginPay.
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

import com.bumptech.glide.Glide;
import com.calnovo.ui.dialog.DialogHolder;
import com.google.zxing.BarcodeFormat;

import java.util.concurrent.TimeUnit;

import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.model.net.PaymentBean;
import cn.calnovo.karaoke.box.model.net.PaymentPopupConfigBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.QrCodeEncoder;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * The payment upsell popup: the configured image, description and product, the pay QR that the
 * requester fetches, and a countdown of countDown seconds after which the popup closes.
 */
public class PaymentPopupContenter extends DialogHolder<Object> {

    /**
     * Fetches the pay QR for the popup's product.
     */
    public interface QrRequester {
        /**
         * The returned Disposable may be null, in which case the popup has no request to cancel.
         */
        Disposable requestQr(ErrorReportingCallBack<PaymentQrInfo> callBack);
    }

    /**
     * A pay QR: the order uuid and the URL that the QR encodes (an image URL when it ends in .png).
     */
    public static class PaymentQrInfo {
        private final String uuid;
        private final String payCodeUrl;
        private final boolean loginPay;

        public PaymentQrInfo(String uuid, String payCodeUrl, boolean loginPay) {
            this.uuid = uuid;
            this.payCodeUrl = payCodeUrl;
            this.loginPay = loginPay;
        }

        public String getUuid() {
            return uuid;
        }

        public String getPayCodeUrl() {
            return payCodeUrl;
        }

        public boolean isLoginPay() {
            return loginPay;
        }
    }

    /**
     * Read in createView and again for the countdown, so it must not be null.
     */
    private final PaymentPopupConfigBean.Data config;
    private final QrRequester qrRequester;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public PaymentPopupContenter(PaymentPopupConfigBean.Data config, QrRequester qrRequester) {
        this.config = config;
        this.qrRequester = qrRequester;
    }

    @Override
    public View createView(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_contenter_payment_popup, parent, false);
        Glide.with(context).load(config.getImg()).into((ImageView) view.findViewById(R.id.payment_popup_img));
        ((TextView) view.findViewById(R.id.payment_popup_description)).setText(config.getDescription());
        PaymentBean.ProductsBean product = config.getProduct();
        // Without a product, the product line keeps the text from the layout.
        if (product != null) {
            ((TextView) view.findViewById(R.id.payment_popup_product)).setText(product.getProductName()
                    + "  " + context.getString(R.string.unit_money, String.valueOf(product.getPrice())));
        }
        ImageView qrView = view.findViewById(R.id.payment_popup_qr);
        Disposable qrRequest = qrRequester.requestQr(new ErrorReportingCallBack<PaymentQrInfo>() {
            @Override
            public void onSuccess(PaymentQrInfo info) {
                String url = info.getPayCodeUrl();
                // Only a URL ending exactly in ".png" (case matters) is loaded as an image; all
                // other text is encoded.
                if (url.endsWith(".png")) {
                    Glide.with(context).load(url).into(qrView);
                } else {
                    // The QR bitmap is square, with both sides equal to the view's layout width.
                    int size = qrView.getLayoutParams().width;
                    Glide.with(context).load(QrCodeEncoder.getInstance()
                            .encodeQrCode(url, BarcodeFormat.QR_CODE, null, size, size, null)).into(qrView);
                }
            }
        });
        if (qrRequest != null) {
            disposables.add(qrRequest);
        }
        startCountDown(context, view.findViewById(R.id.payment_popup_countdown));
        return view;
    }

    private void startCountDown(Context context, TextView countDownView) {
        int seconds = config.getCountDown();
        // A countdown of 0 or less starts no timer, so the popup stays until it is closed some
        // other way.
        if (seconds <= 0) {
            return;
        }
        // The full count shows at once, before the first tick.
        countDownView.setText(context.getString(R.string.payment_popup_countdown, String.valueOf(seconds)));
        // intervalRange emits 1 up to seconds, one value per second after a 1 s delay. For seconds
        // = 5, ticks 1 to 5 show 4, 3, 2, 1, 0, and the popup closes 5 s after it appears.
        disposables.add(Observable.intervalRange(1, seconds, 1, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> {
                    long left = seconds - tick;
                    countDownView.setText(context.getString(R.string.payment_popup_countdown, String.valueOf(left)));
                    if (left <= 0) {
                        dialog.dismissAllowingStateLoss();
                    }
                }));
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // No key is consumed here, so the dialog's own key handling still runs.
        return false;
    }

    /**
     * Called when the dialog releases its content: the QR request and the countdown stop.
     */
    @Override
    public void onShow() {
        disposables.clear();
    }
}
