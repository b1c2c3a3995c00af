/*
 * Public single-method callback through which analytics events are passed.
 */
package com.albera.singdancerap.heartrate;

public interface HeartRateAnalytics {
    void onEvent(HeartRateAnalyticsEvent event);
}
