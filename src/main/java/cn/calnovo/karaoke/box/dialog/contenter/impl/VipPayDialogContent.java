package cn.calnovo.karaoke.box.dialog.contenter.impl;

import android.content.Context;

/**
 * Login before paying, over the boot config's login QR background.
 */
public class VipPayDialogContent extends VipDialogContent {

    public VipPayDialogContent(boolean isVip) {
        super(isVip);
    }

    @Override
    protected String getBackgroundUrl(Context context) {
        return LoginQrDialogContent.loginBackground(context);
    }
}
