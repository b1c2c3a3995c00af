/*
 * Full-screen page that fetches a login QR code from BoxApi, draws it over a server-supplied
 * background, and then polls payment verification with the returned uuid every three seconds. When
 * a poll answers 1, polling stops, MainService is asked to fetch the user, and the activity goes
 * back. The back key and back press are both consumed, so that poll result is the only way out
 * shown here. Polling restarts on resume once a uuid is known and is disposed on destroy.
 */
package cn.calnovo.karaoke.box.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.databinding.FragmentVipTransferBinding;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.model.net.QrcodeBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.service.MainService;
import cn.calnovo.karaoke.box.utils.QrCodeEncoder;

import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.calnovo.sdk.util.StringUtils;
import com.calnovo.sdk.util.glide.GlideOptions;
import com.calnovo.ui.dialog.DialogManager;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.exception.ApiException;
import com.zhouyou.http.subsciber.BaseSubscriber;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

import me.jessyan.autosize.utils.AutoSizeUtils;

public class VipTransferFragment extends BaseFragment<FragmentVipTransferBinding> {

    /**
     * The live polling stream: startPolling cancels it before replacing it, so at most one poll
     * loop runs, and onDestroy disposes it.
     */
    Disposable subscription;

    private ImageView getBackgroundView() {
        return getViewBinding().ivBackground;
    }

    /**
     * Runs once payment is confirmed; MainService receives action ACTION_GETUSER with extra
     * "VIP_TRANSFER".
     */
    private void requestUser() {
        Intent intent = new Intent(getContext(), MainService.class);
        intent.setAction("ACTION_GETUSER");
        intent.putExtra("extra", "VIP_TRANSFER");
        getContext().startService(intent);
    }

    /**
     * Reads uuid on each tick, so it must be called only after loadQrcode has stored one;
     * interval(0, 3) fires the first check at once and then every three seconds.
     */
    private void startPolling() {
        EasyHttp.cancelSubscription(subscription);
        subscription = Observable.interval(0, 3, TimeUnit.SECONDS)
                .flatMap(new Function<Long, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<String> apply(Long aLong) throws Exception {
                        // A failed request becomes an empty stream, so one network error skips
                        // that tick instead of ending the interval.
                        return Observable.wrap(BoxApi.getInstance().verifyPayment("login", uuid))
                                .onErrorResumeNext(Observable.<String>empty());
                    }
                })
                .compose(bindToLifecycle())
                .subscribeWith(new BaseSubscriber<Object>() {
                    @Override
                    public void onError(ApiException e) {
                    }

                    @Override
                    public void onNext(Object o) {
                        super.onNext(o);
                        try {
                            // The reply must be numeric text; "1" ends polling and leaves the
                            // page, "0" waits for the next tick, and non-numeric text throws, is
                            // only logged, and polling carries on.
                            int status = Integer.valueOf(o.toString());
                            if (status == 1) {
                                // Cancelled before leaving so no later tick starts another
                                // verification or a second user request.
                                EasyHttp.cancelSubscription(subscription);
                                requestUser();
                                getBaseActivity().goBack();
                            }
                        } catch (Exception e) {
                            Logger.d(e.toString());
                        }
                    }
                });
    }

    /**
     * Set only by a successful QR load; onResume uses its presence to decide whether to restart
     * polling.
     */
    private String uuid;

    private void showQrcode(QrcodeBean bean) {
                Glide.with(this)
                        .load(bean.payBgimg)
                        .apply(GlideOptions.getInstance().createRequestOptions()
                        .error(R.drawable.bg_vip_transfer))
                        .into(getBackgroundView());
        // Whatever position and size the server sent are overwritten here, so the layout always
        // uses 218, 320, 350 and 350 before mm2px conversion.
        bean.x = "218";
        bean.y = "320";
        bean.w = "350";
        bean.h = "350";

        int x = AutoSizeUtils.mm2px(getContext(), Float.parseFloat(bean.x));
        int y = AutoSizeUtils.mm2px(getContext(), Float.parseFloat(bean.y));

        int w = AutoSizeUtils.mm2px(getContext(), Float.parseFloat(bean.w));
        int h = AutoSizeUtils.mm2px(getContext(), Float.parseFloat(bean.h));

        // With RIGHT gravity, x acts as the distance from the right edge and y from the top; width
        // and height are the converted 350.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
        params.topMargin = y;
        params.rightMargin = x;
        params.gravity = Gravity.RIGHT;
        getQrView().setLayoutParams(params);
        // The bitmap matches the view's pixel size; if encoding returns null, the QR view is left
        // empty.
        Bitmap bitmap = QrCodeEncoder.getInstance().encodeQrCode(bean.qrcode, BarcodeFormat.QR_CODE, null, w, h, null);

        if (bitmap != null) {
            Glide.with(this)
                    .load(bitmap)
                    .into(getQrView());
            // Keeps the code above the background image in the frame.
            getQrView().bringToFront();
        }
    }


    private ImageView getQrView() {
        return getViewBinding().ivQrcode;
    }

    /**
     * The order in onSuccess matters: uuid is stored before startPolling, which reads it. On
     * failure, the base error handling runs and then onPageReady, and no polling starts.
     */
    public void loadQrcode() {
        disposables.add(
                BoxApi.getInstance().getLoginQrcode(new ErrorReportingCallBack<QrcodeBean>() {
                    @Override
                    public void onSuccess(QrcodeBean data) {
                        uuid = data.uuid;
                        showQrcode(data);
                        startPolling();
                    }

                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        onPageReady();
                    }
                }));
    }

    @Override
    protected FragmentVipTransferBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentVipTransferBinding.inflate(inflater, container, false);
    }

    @Override
    protected View getContentView() {
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is swallowed; every other key goes to the base handler.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Dialogs over this full-screen page take its system UI flags.
        DialogManager.INSTANCE.setUiVisibility(requireActivity().getWindow().getDecorView().getSystemUiVisibility());
        loadQrcode();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the first QR load, uuid is empty and loadQrcode starts polling itself; a repeated
        // resume cannot double the loop because startPolling cancels the old one.
        if (StringUtils.isNotEmpty(uuid)) {
            startPolling();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back presses are consumed so the page cannot be dismissed before payment is confirmed.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (subscription != null)
            subscription.dispose();
    }
}
