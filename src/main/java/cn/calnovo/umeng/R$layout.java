/*
 * Holds two consecutive integer layout constants, one banner and one shade notification layout.
 */
package cn.calnovo.umeng;

/**
 * @exclude
 */
public final class R$layout {
    private R$layout() {
    }

    public static final int upush_notification_banner_layout = 2131493177;
    public static final int upush_notification_shade_layout = 2131493178;
}
