package cn.calnovo.karaoke.box.dialog.contenter.impl;

import cn.calnovo.karaoke.box.open.R;

/**
 * The login asked for by a VIP function: the login code with the VIP notice (expired or not yet
 * open).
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
}
