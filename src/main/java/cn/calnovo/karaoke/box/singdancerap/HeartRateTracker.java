/*
 * Sends heart-rate analytics events through TrackManager: connection result, settings click,
 * switch toggle and settlement popup exposure with average bpm. Every public method first checks
 * isTrackingEnabled. That check follows only the support flag, not the user preference, so events
 * are sent even while the module is switched off. onDetectionClick and reportResult forward to
 * trackSettingsClick and trackSettlementPopup.
 */
package cn.calnovo.karaoke.box.singdancerap;

import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.track.TrackType;

public final class HeartRateTracker {

    private static boolean isTrackingEnabled() {
        return HeartRateFeatures.isHeartRateSupported();
    }

    /**
     * Writes the text "null" for a missing value, so the joined popup value keeps both positions.
     */
    private static String valueOrNull(Integer value) {
        return value == null ? "null" : String.valueOf(value);
    }

    public static void trackConnected(boolean connected) {
        if (!isTrackingEnabled()) {
            return;
        }
        TrackManager.getInstance().trackEvent(TrackType.comm_connected, "heart_rate", connected ? "1" : "0");
    }

    public static void trackSettingsClick() {
        if (!isTrackingEnabled()) {
            return;
        }
        TrackManager.getInstance().trackEvent(TrackType.button_click, "0071", "heart_rate_setting");
    }

    public static void trackSwitchToggle(boolean enabled) {
        if (!isTrackingEnabled()) {
            return;
        }
        TrackManager.getInstance().trackEvent(TrackType.button_click, "0072",
                enabled ? "heart_rate_switch_on" : "heart_rate_switch_off");
    }

    public static void trackSettlementPopup(boolean hasTwoTracks, Integer firstAvgBpm, boolean hasThreeTracks, Integer secondAvgBpm) {
        // No event is sent unless at least one of the two- or three-track flags is set.
        if (!isTrackingEnabled() || (!hasTwoTracks && !hasThreeTracks)) {
            return;
        }
        String value;
        if (hasTwoTracks && hasThreeTracks) {
            // With both flags set, the averages are joined by an underscore; for example, 120 and
            // null give "120_null".
            value = valueOrNull(firstAvgBpm) + "_" + valueOrNull(secondAvgBpm);
        } else if (hasTwoTracks && firstAvgBpm != null) {
            value = String.valueOf(firstAvgBpm);
        } else if (hasThreeTracks && secondAvgBpm != null) {
            value = String.valueOf(secondAvgBpm);
        } else {
            // Reached when the one set flag's average is null, for example hasTwoTracks true with
            // firstAvgBpm null. The event is still sent, with a null value.
            value = null;
        }
        TrackManager.getInstance().trackEvent(TrackType.view_exposure, "settlement_popup", value);
    }

    // The names the settings screen and MainActivity call the members above by.
    public static void onDetectionClick() {
        trackSettingsClick();
    }

    public static void reportResult(boolean hasTwoTracks, Integer firstAvgBpm, boolean hasThreeTracks, Integer secondAvgBpm) {
        trackSettlementPopup(hasTwoTracks, firstAvgBpm, hasThreeTracks, secondAvgBpm);
    }
}
