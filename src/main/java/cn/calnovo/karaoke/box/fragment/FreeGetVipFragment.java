/*
 * Runs the free-VIP page in steps. onViewCreated loads the optional background and fetches the
 * free-activation config. Only a successful answer moves on to showUser; a failure shows the
 * no-network layer. showUser either shows the logged-in account with an OK button, or fetches a
 * login QR and polls verifyPayment("login") every 3 seconds until it returns 1. A scanned QR and a
 * successful activation both start MainService with ACTION_GETUSER. The page then redraws on
 * EventUserInfo events of type 19 or 20, and the activating flag marks the type 20 event that ends
 * an activation.
 */
package cn.calnovo.karaoke.box.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.calnovo.sdk.util.glide.GlideOptions;
import com.google.zxing.BarcodeFormat;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.exception.ApiException;
import com.zhouyou.http.subsciber.BaseSubscriber;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.concurrent.TimeUnit;

import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.databinding.FragmentFreeGetVipBinding;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.model.event.EventUserInfo;
import cn.calnovo.karaoke.box.model.net.FreeGetVipConfigBean;
import cn.calnovo.karaoke.box.model.net.QrcodeBean;
import cn.calnovo.karaoke.box.model.net.UserBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.service.MainService;
import cn.calnovo.karaoke.box.utils.QrCodeEncoder;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import cn.calnovo.karaoke.box.view.filllayer.LayerType;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

/**
 * The free-VIP page for free-activation accounts: a logged-out user scans the login QR, a
 * logged-in one sees avatar and nickname and takes the free VIP with OK, or changes account.
 * Arguments: "img_url" (background) and "img_default" (its placeholder drawable).
 */
public class FreeGetVipFragment extends BaseFragment<FragmentFreeGetVipBinding> {
    /**
     * The 3-second login poll. It is cancelled when a scan is seen, when a new poll starts, and
     * when showUser finds a logged-in user.
     */
    private Disposable loginPoll;
    /**
     * The uuid of the current login QR, sent with each poll.
     */
    private String loginUuid;
    /**
     * True from an OK press until the activation fails or its tagged user event arrives; further
     * OK presses are ignored meanwhile.
     */
    private boolean activating;

    @Override
    protected FragmentFreeGetVipBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentFreeGetVipBinding.inflate(inflater, container, false);
    }

    @Override
    protected View getContentView() {
        // Focus goes to OK when logged in, else to the QR image, matching the layout that showUser
        // makes visible.
        return UserInfoManager.getInstance().isLoggedIn() ? getViewBinding().okButton : getViewBinding().qrCodeImage;
    }

    @Override
    public boolean isEventBusEnabled() {
        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Without img_url the layout's background stays. img_default is read only when a URL is
        // given, and a missing key yields 0.
        if (args != null && args.getString("img_url") != null) {
            Glide.with(this).load(args.getString("img_url"))
                    .apply(GlideOptions.getInstance().createRequestOptions().placeholder(args.getInt("img_default")))
                    .into(getViewBinding().backgroundImage);
        }
        getViewBinding().okButton.setOnClickListener(v -> activate());
        getViewBinding().changeUserButton.setOnClickListener(v -> changeUser());
        loadConfig();
    }

    private void loadConfig() {
        // Any error layer is hidden while the config loads.
        getViewBinding().uniformFillLayer.hide();
        getViewBinding().loadingView.show();
        disposables.add(BoxApi.getInstance().getInitFreeConfig(new ErrorReportingCallBack<FreeGetVipConfigBean>() {
            @Override
            public void onSuccess(FreeGetVipConfigBean bean) {
                getViewBinding().loadingView.hide();
                showUser();
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                getViewBinding().loadingView.hide();
                // On failure, neither the account nor the QR is shown; the page stays on the
                // no-network layer.
                getViewBinding().uniformFillLayer.showLayerWithNotice(LayerType.NO_NET, getString(R.string.nonetwork_connect));
            }
        }));
    }

    /**
     * Logged in: avatar and nickname; else the login QR, polled every 3 s until scanned.
     */
    private void showUser() {
        UserBean user = UserInfoManager.getInstance().getUser();
        if (UserInfoManager.getInstance().isLoggedIn() && user != null) {
            // A running login poll stops once a user is present, for example after a scanned QR
            // has led to a user event.
            EasyHttp.cancelSubscription(loginPoll);
            getViewBinding().notLoginLayout.setVisibility(View.GONE);
            getViewBinding().loginLayout.setVisibility(View.VISIBLE);
            getViewBinding().okButton.setVisibility(View.VISIBLE);
            getViewBinding().nicknameText.setText(user.nickName);
            Glide.with(this).load(user.headerImg)
                    .apply(GlideOptions.getInstance().createRequestOptions().placeholder(R.drawable.mine_userphoto).transform(new CircleCrop()))
                    .into(getViewBinding().avatarImage);
            getViewBinding().okButton.requestFocus();
        } else {
            getViewBinding().loginLayout.setVisibility(View.GONE);
            getViewBinding().okButton.setVisibility(View.GONE);
            getViewBinding().notLoginLayout.setVisibility(View.VISIBLE);
            // Each pass through this branch fetches a fresh QR and restarts polling.
            requestLoginQr();
        }
    }

    private void requestLoginQr() {
        disposables.add(BoxApi.getInstance().getLoginQrcode(new ErrorReportingCallBack<QrcodeBean>() {
            @Override
            public void onSuccess(QrcodeBean bean) {
                // The uuid is stored before pollLogin starts, because every poll sends it.
                loginUuid = bean.uuid;
                int size = getResources().getDimensionPixelSize(R.dimen.fragment_mineqrcode_size);
                Glide.with(FreeGetVipFragment.this)
                        .load(QrCodeEncoder.getInstance().encodeQrCode(bean.qrcode, BarcodeFormat.QR_CODE, null, size, size, null))
                        .into(getViewBinding().qrCodeImage);
                pollLogin();
            }
        }));
    }

    private void pollLogin() {
        // Cancelling first keeps at most one poll running when a new QR arrives.
        EasyHttp.cancelSubscription(loginPoll);
        // interval(0, 3, SECONDS) fires at once and then every 3 s. onErrorResumeNext turns a
        // failed check into an empty stream, so one network error does not end the poll.
        // bindToLifecycle ties the poll to the fragment's lifecycle.
        loginPoll = Observable.interval(0, 3, TimeUnit.SECONDS)
                .flatMap(t -> BoxApi.getInstance().verifyPayment("login", loginUuid).onErrorResumeNext(Observable.empty()))
                .compose(bindToLifecycle())
                .subscribeWith(new BaseSubscriber<Object>() {
                    @Override
                    public void onError(ApiException e) {
                    }

                    @Override
                    public void onNext(Object result) {
                        // 1: the QR was scanned; the user is fetched and EventUserInfo redraws.
                        if ("1".equals(String.valueOf(result))) {
                            EasyHttp.cancelSubscription(loginPoll);
                            // null means a plain user fetch, so the resulting event redraws
                            // through showUser rather than ending an activation.
                            requestUser(null);
                        }
                    }
                });
    }

    private void requestUser(String extra) {
        Intent intent = new Intent(getContext(), MainService.class);
        intent.setAction("ACTION_GETUSER");
        // Only activate passes an extra: the same USER_GET_COMPLETED_ACTIVE string that onUserInfo
        // compares with mActionFrom.
        if (extra != null) {
            intent.putExtra("extra", extra);
        }
        requireContext().startService(intent);
    }

    private void activate() {
        if (activating) return;
        activating = true;
        showCustomProgressDialog(getString(R.string.activation_ing), true, false, null, null);
        disposables.add(BoxApi.getInstance().activateInitFree(new ErrorReportingCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                // Success does not close the progress dialog; it stays until onUserInfo sees the
                // tagged type 20 event.
                requestUser("USER_GET_COMPLETED_ACTIVE");
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                // Clearing the flag lets OK be pressed again.
                activating = false;
                dismissProgressDialog();
                String message = e.getMessage();
                // An empty server message falls back to the generic failure text.
                sendToActivity(TextUtils.isEmpty(message) ? getString(R.string.free_get_vip_get_vip_fail) : message);
            }
        }));
    }

    private void changeUser() {
        // Change account reloads the app config through AppSettings, and the returned Disposable
        // is tracked with the page's other requests.
        disposables.add(AppSettings.getInstance().reloadConfig(requireContext()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onUserInfo(EventUserInfo event) {
        // Event types other than 19 and 20 are ignored.
        if (event.mEventType == 19 || event.mEventType == 20) {
            // For example, after OK, a type 20 event tagged USER_GET_COMPLETED_ACTIVE ends the
            // activation. A type 19 event, an untagged 20, or any event while not activating just
            // redraws.
            if (activating && event.mEventType == 20 && "USER_GET_COMPLETED_ACTIVE".equals(event.mActionFrom)) {
                activating = false;
                dismissProgressDialog();
                sendToActivity(getString(R.string.activation_succed));
                showActivityControls();
                return;
            }
            // Redrawing may switch between the account and QR layouts; while logged out, it
            // requests a new QR and restarts the poll.
            showUser();
        }
    }
}
