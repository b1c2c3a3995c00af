package cn.calnovo.karaoke.box.presentation;

import cn.calnovo.karaoke.box.model.net.FullScreenQrBgBean;

import com.calnovo.sdk.view.danmu.DanmuBean;

/**
 * A screen that shows the player's now-playing notice, danmu and full-screen QR background: the
 * player fragment, or the second (HDMI) screen when one is showing.
 */
public interface DanmuDisplay {

    /**
     * Redraws the now-playing notice.
     */
    void refresh();

    void addDanmu(DanmuBean danmuBean);

    void showQrCode(FullScreenQrBgBean fullScreenQrBgBean);
}
