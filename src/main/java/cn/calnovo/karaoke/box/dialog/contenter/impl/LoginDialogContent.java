/*
 * createView inflates the layout, sets the tip and calls requestQr. requestQr loads the optional
 * background and asks the server for the code. On success, the code is encoded into a bitmap and
 * pollLogin starts checking its uuid. The request and the poll share one CompositeDisposable. It
 * is cleared by onShow, by the back key, by a poll error, by a closed dialog and by a successful
 * login. Subclasses change getTipRes, getBackgroundUrl and onLoggedIn.
 */
package cn.calnovo.karaoke.box.dialog.contenter.impl;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.model.net.QrcodeBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.service.MainService;
import cn.calnovo.karaoke.box.utils.QrCodeEncoder;

import com.bumptech.glide.Glide;
import com.calnovo.ui.dialog.DialogHolder;
import com.google.zxing.BarcodeFormat;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import me.jessyan.autosize.utils.AutoSizeUtils;

/**
 * The login dialog: the server's login QR (user/loginCode), checked every 3 s until it is scanned;
 * then the user is fetched again and the dialog closes.
 */
public class LoginDialogContent extends DialogHolder<Object> {
    /**
     * clear() disposes everything held but leaves the container usable, so a later add still
     * works.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    protected ImageView backgroundView;
    protected ImageView qrView;
    protected TextView tipView;

    @Override
    public View createView(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_contenter_login, parent, false);
        backgroundView = view.findViewById(R.id.dialog_login_bg);
        qrView = view.findViewById(R.id.dialog_login_qr);
        tipView = view.findViewById(R.id.dialog_login_tip);
        // The tip is set before the request, so it shows while the code loads.
        tipView.setText(getTipRes());
        requestQr(context);
        return view;
    }

    protected int getTipRes() {
        return R.string.dialog_wechat_login_notice;
    }

    /**
     * The background behind the code; none here.
     */
    protected String getBackgroundUrl(Context context) {
        return null;
    }

    /**
     * The dialog is released (UniversalDialog calls this from releaseResources): polling stops.
     */
    @Override
    public void onShow() {
        disposables.clear();
    }

    private void requestQr(Context context) {
        String background = getBackgroundUrl(context);
        // A null or empty URL skips the background load.
        if (!TextUtils.isEmpty(background)) {
            Glide.with(backgroundView).load(background).into(backgroundView);
        }
        disposables.add(BoxApi.getInstance().getLoginQrcode(new ErrorReportingCallBack<QrcodeBean>() {
            @Override
            public void onSuccess(QrcodeBean qrcodeBean) {
                // An empty answer leaves the code area blank and starts no polling.
                if (qrcodeBean == null || TextUtils.isEmpty(qrcodeBean.qrcode)) return;
                // 300 is turned into pixels by mm2px and used for both sides of the square bitmap.
                int size = AutoSizeUtils.mm2px(context, 300);
                Bitmap bitmap = QrCodeEncoder.getInstance().encodeQrCode(qrcodeBean.qrcode, BarcodeFormat.QR_CODE, null, size, size, null);
                qrView.setImageBitmap(bitmap);
                pollLogin(qrcodeBean.uuid);
            }
        }));
    }

    private void pollLogin(String uuid) {
        // The first check runs 3 s after the code shows, then every 3 s. retry() resubscribes on
        // any error, which restarts the interval instead of ending the poll.
        disposables.add(Observable.interval(3, 3, TimeUnit.SECONDS)
                .flatMap(tick -> BoxApi.getInstance().verifyPayment("login", uuid))
                .retry()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    // Once the dialog is no longer added, polling stops without logging in.
                    if (!dialog.isAdded()) {
                        disposables.clear();
                    } else if ("1".equals(String.valueOf(data).trim())) {
                        // Clearing first stops later ticks from triggering a second login.
                        disposables.clear();
                        onLoggedIn(qrView.getContext());
                    }
                }, error -> disposables.clear()));
    }

    /**
     * The code was scanned: the user is fetched again and the dialog closes. The fetch is tagged
     * so that a song jump left pending by the login request (MainActivity.eventUserInfo) replays.
     */
    protected void onLoggedIn(Context context) {
        // MainService is started with the ACTION_GETUSER action and the tag as its "extra" string.
        Intent intent = new Intent(context, MainService.class);
        intent.setAction("ACTION_GETUSER");
        intent.putExtra("extra", "USER_GET_USER_INFO_BY_LIMITE");
        context.startService(intent);
        // Allowing state loss lets the dialog close even if the host has already saved its state.
        dialog.dismissAllowingStateLoss();
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Releasing the back key stops polling. Returning false still lets the dialog handle back
        // as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            disposables.clear();
        }
        return false;
    }
}
