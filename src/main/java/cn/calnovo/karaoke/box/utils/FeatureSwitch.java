package cn.calnovo.karaoke.box.utils;

/**
 * Switch of the pages' dynamic pay popup (asked from the server per page code); on.
 */
public class FeatureSwitch {
    private static final FeatureSwitch instance = new FeatureSwitch();
    private boolean enabled = true;

    public static FeatureSwitch getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
