package cn.calnovo.karaoke.box.utils;

/**
 * Switch of the channel configuration that the home page applies (AppSettings.apply) once it
 * is first shown; no channel of this build has one, so it is off.
 */
public class ConfigUtil {
    private static final ConfigUtil instance = new ConfigUtil();
    private boolean enabled = false;

    public static ConfigUtil getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
