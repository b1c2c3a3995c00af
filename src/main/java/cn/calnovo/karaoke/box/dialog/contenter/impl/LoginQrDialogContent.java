/*
 * Runs the same login flow as LoginDialogContent and only supplies the background URL. That URL
 * comes from the boot config through the package-visible static loginBackground.
 */
package cn.calnovo.karaoke.box.dialog.contenter.impl;

import android.content.Context;

import cn.calnovo.karaoke.box.model.net.BootConfigBean;
import cn.calnovo.karaoke.box.utils.kotlin.BootConfigUtil;

/**
 * The login dialog over the boot config's login QR background (loginQrcodeBgimg).
 */
public class LoginQrDialogContent extends LoginDialogContent {

    @Override
    protected String getBackgroundUrl(Context context) {
        return loginBackground(context);
    }

    static String loginBackground(Context context) {
        BootConfigBean.LoginQrCodeBgImg bg = BootConfigUtil.Companion.getInstance().getBootConfig(context).getLoginQrcodeBgimg();
        // When either config level is missing, null is returned and no background is loaded.
        if (bg == null || bg.getDefaultQrcode() == null) return null;
        return bg.getDefaultQrcode().getBgimgUrl();
    }
}
