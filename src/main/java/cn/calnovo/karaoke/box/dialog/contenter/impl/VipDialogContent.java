package cn.calnovo.karaoke.box.dialog.contenter.impl;

import android.content.Context;
import android.os.Bundle;

import cn.calnovo.karaoke.box.activity.base.BaseActivity;
import cn.calnovo.karaoke.box.fragment.PaymentFragment;
import cn.calnovo.karaoke.box.open.R;

/**
 * Login before paying: the login code with the VIP notice (expired or not yet open). Once the
 * code is scanned, the payment page opens.
 */
public class VipDialogContent extends LoginDialogContent {
    private final boolean isVip;

    public VipDialogContent(boolean isVip) {
        this.isVip = isVip;
    }

    @Override
    protected int getTipRes() {
        return isVip ? R.string.dialog_already_expire : R.string.dialog_content_notvip;
    }

    @Override
    protected void onLoggedIn(Context context) {
        super.onLoggedIn(context);
        if (dialog.getActivity() instanceof BaseActivity) {
            Bundle args = new Bundle();
            // The user is being fetched again; the payment page need not ask for login once more.
            args.putBoolean("forceEnter", true);
            ((BaseActivity) dialog.getActivity()).openPageWithBundle(PaymentFragment.class, args);
        }
    }
}
