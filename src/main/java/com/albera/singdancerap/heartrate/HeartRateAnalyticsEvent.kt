/*
 * Immutable analytics record holding a name, string parameters and creation time.
 */
package com.albera.singdancerap.heartrate

data class HeartRateAnalyticsEvent(
    val name: String,
    val params: Map<String, String> = emptyMap(),
    val timestampMillis: Long = System.currentTimeMillis()
)
