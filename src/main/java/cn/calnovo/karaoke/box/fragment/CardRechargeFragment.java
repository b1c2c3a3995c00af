/*
 * A two-field account form relabelled for recharge cards. The submit button sends the trimmed card
 * number and password to BoxApi.rechargeCard, and the request is tracked in disposables. On
 * success, MainService is started with ACTION_GETUSER to fetch the user again, a success text goes
 * to the activity and showActivityControls is called. On error, the server's message is sent to
 * the activity instead.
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

import com.zhouyou.http.exception.ApiException;

import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.databinding.FragmentAccountFormBinding;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.model.response.RechargeCardBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.service.MainService;

/**
 * Recharge card: card number and password go to the server; on success the user is fetched
 * again (its VIP state comes from there) and the page is left.
 */
public class CardRechargeFragment extends BaseFragment<FragmentAccountFormBinding> {

    @Override
    protected FragmentAccountFormBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentAccountFormBinding.inflate(inflater, container, false);
    }

    @Override
    protected View getContentView() {
        // The card number field takes focus first.
        return getViewBinding().formFirst;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getViewBinding().formTitle.setText(R.string.card_recharge_title);
        getViewBinding().formFirst.setHint(R.string.card_recharge_number);
        getViewBinding().formSecond.setHint(R.string.card_recharge_password);
        getViewBinding().formSubmit.setOnClickListener(v -> recharge());
    }

    private void recharge() {
        String number = getViewBinding().formFirst.getText().toString().trim();
        String password = getViewBinding().formSecond.getText().toString().trim();
        // If either field is empty after trimming, nothing is sent and no message is shown, so
        // submit silently does nothing.
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(password)) return;
        disposables.add(BoxApi.getInstance().rechargeCard(number, password, new ErrorReportingCallBack<RechargeCardBean>() {
            @Override
            public void onSuccess(RechargeCardBean bean) {
                // The returned RechargeCardBean is not read. The new user state comes from the
                // fresh user fetch that MainService makes.
                Intent intent = new Intent(getContext(), MainService.class);
                intent.setAction("ACTION_GETUSER");
                requireContext().startService(intent);
                sendToActivity(getString(R.string.card_recharge_success));
                showActivityControls();
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                // The exception's message is passed on as it is, without a fallback text.
                sendToActivity(e.getMessage());
            }
        }));
    }
}
