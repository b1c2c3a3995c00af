/*
 * Holds integer color resource constants for two notification elements; instances cannot be
 * created.
 */
package cn.calnovo.umeng;

/**
 * @exclude
 */
public final class R$color {
    private R$color() {
    }

    public static final int upush_notification_content_color = 2131099975;
    public static final int upush_notification_title_color = 2131099976;
}
