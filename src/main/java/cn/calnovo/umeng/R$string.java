package cn.calnovo.umeng;

/**
 * @exclude
 */
public final class R$string {
    private R$string() {
    }

    /**
     * Same value as cn.calnovo.track.R.string.app_name, 2131755120.
     */
    public static final int app_name = 2131755120;
}
