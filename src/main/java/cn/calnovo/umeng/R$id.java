/*
 * Holds integer view-id constants for the elements of the notification layouts, all in one
 * consecutive run.
 */
package cn.calnovo.umeng;

/**
 * @exclude
 */
public final class R$id {
    /**
     * The private constructor keeps this class a constant holder with no instances.
     */
    private R$id() {
    }

    /**
     * The ten ids below rise by exactly one each, in the same order as their names sort
     * alphabetically.
     */
    public static final int upush_notification_app_name = 2131297484;
    public static final int upush_notification_banner = 2131297485;
    public static final int upush_notification_content = 2131297486;
    public static final int upush_notification_content_layout = 2131297487;
    public static final int upush_notification_date = 2131297488;
    public static final int upush_notification_large_iv = 2131297489;
    public static final int upush_notification_shade_iv = 2131297490;
    public static final int upush_notification_small_icon = 2131297491;
    public static final int upush_notification_title = 2131297492;
    public static final int upush_notification_top_layout = 2131297493;
}
