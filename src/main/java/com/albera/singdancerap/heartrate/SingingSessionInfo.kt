/*
 * Identifies a singing session and its span. Duration is floored to whole seconds and is never
 * negative.
 */
package com.albera.singdancerap.heartrate

data class SingingSessionInfo(
    val sessionId: String,
    val deviceId: String = "",
    val startedAtMillis: Long,
    val endedAtMillis: Long
) {
    val durationSeconds: Int
        get() = ((endedAtMillis - startedAtMillis).coerceAtLeast(0) / 1000L).toInt()
}
