/*
 * Signs the user in with an e-mail account and password typed into the shared two-field account
 * form. A press on submit reads both fields and, if both are filled, sends them through
 * BoxApi.emailLogin. A success starts MainService with ACTION_GETUSER and then calls
 * showActivityControls. A failure keeps the callback's own error reporting and passes the error
 * message to the activity.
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

import com.zhouyou.http.cache.model.CacheResult;
import com.zhouyou.http.exception.ApiException;

import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.databinding.FragmentAccountFormBinding;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.model.net.QrcodeBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.service.MainService;

/**
 * Log in with e-mail and password (devices without a login QR); on success the user is fetched
 * through MainService, which tells every page, and the page is left.
 */
public class LoginFragment extends BaseFragment<FragmentAccountFormBinding> {

    @Override
    protected FragmentAccountFormBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentAccountFormBinding.inflate(inflater, container, false);
    }

    @Override
    protected View getContentView() {
        // The account field is what this page hands to the base as its content view.
        return getViewBinding().formFirst;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The form layout is shared, so the title and both hints are set here to turn it into a
        // login form.
        getViewBinding().formTitle.setText(R.string.login_title);
        getViewBinding().formFirst.setHint(R.string.login_account);
        getViewBinding().formSecond.setHint(R.string.login_password);
        getViewBinding().formSubmit.setOnClickListener(v -> login());
    }

    private void login() {
        // Both fields are trimmed, so a password of only spaces counts as empty, and spaces at
        // either end of a password are never sent.
        String account = getViewBinding().formFirst.getText().toString().trim();
        String password = getViewBinding().formSecond.getText().toString().trim();
        // With either field empty a press does nothing: no request is made and no message is
        // shown.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) return;
        // The subscription goes into disposables with the page's other requests.
        disposables.add(BoxApi.getInstance().emailLogin(account, password, new ErrorReportingCallBack<CacheResult<QrcodeBean>>() {
            @Override
            public void onSuccess(CacheResult<QrcodeBean> result) {
                // The returned QrcodeBean is not read; a success only asks MainService, through
                // ACTION_GETUSER, to fetch the user.
                Intent intent = new Intent(getContext(), MainService.class);
                intent.setAction("ACTION_GETUSER");
                requireContext().startService(intent);
                showActivityControls();
            }

            @Override
            public void onError(ApiException e) {
                // super keeps the callback's shared error handling before the message is passed to
                // the activity.
                super.onError(e);
                sendToActivity(e.getMessage());
            }
        }));
    }
}
