package com.albera.singdancerap.heartrate

/**
 * Analytics implementation that ignores all events.
 */
object NoOpHeartRateAnalytics : HeartRateAnalytics {
    /**
     * Every event is discarded, so analytics calls have no effect.
     */
    override fun onEvent(event: HeartRateAnalyticsEvent) {
        // Events are ignored.
    }
}
