/*
 * Global gate for the heart-rate module, combining a support check, the login state and a stored
 * preference.
 */
package cn.calnovo.karaoke.box.singdancerap;

import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.utils.UserInfoManager;

/**
 * 心率模块全局开关。
 */
public final class HeartRateFeatures {

    /**
     * 是否启用心率模块。
     */
    public static boolean isHeartRateEnabled() {
        // All three conditions must hold, and isHeartRateSupported is always true, so login and
        // the preference decide. The preference is read with default "false" and passed to
        // Boolean.parseBoolean. Only "true", in any letter case, turns the module on.
        return isHeartRateSupported()
                && UserInfoManager.getInstance().isLoggedIn()
                && Boolean.parseBoolean(
                PreferenceStore.getInstance().getString(Preference.HEART_RATE_FEATURE_ENABLED, "false"));
    }

    /**
     * 是否支持心率功能。
     */
    public static boolean isHeartRateSupported() {
        return true;
    }
}
