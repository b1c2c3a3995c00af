package cn.calnovo.karaoke.box.monitor;

import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.utils.TimeUtils;
import cn.calnovo.track.TrackType;

/**
 * Watches how long the main screen is used: each stretch from resume to pause is reported as
 * apk_use_statistics (start, end, seconds).
 */
public final class AppMonitor {
    private static long resumedAt;

    private AppMonitor() {
    }

    public static synchronized void onResume() {
        resumedAt = TimeUtils.getInstance().getCurrentTime();
    }

    public static synchronized void onPause() {
        if (resumedAt == 0) {
            return;
        }
        long now = TimeUtils.getInstance().getCurrentTime();
        TrackManager.getInstance().trackEvent(TrackType.apk_use_statistics, String.valueOf(resumedAt),
                String.valueOf(now), String.valueOf((now - resumedAt) / 1000));
        resumedAt = 0;
    }
}
