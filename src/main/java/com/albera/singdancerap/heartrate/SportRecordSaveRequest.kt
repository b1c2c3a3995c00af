/*
 * The save body for a workout record: session totals, per-song entries and one heart-rate curve
 * that the mapper sorts by time.
 */
package com.albera.singdancerap.heartrate

data class SportRecordSaveRequest(
    val deviceId: String,
    val startTimeMillis: Long,
    val endTimeMillis: Long,
    val durationSeconds: Int,
    val totalCalories: Int,
    val songCount: Int,
    val averageHeartRate: Int?,
    val maxHeartRate: Int?,
    val minHeartRate: Int?,
    val songs: List<SportRecordSongRequest>,
    val heartRateCurve: List<SportRecordHeartRatePoint>
)
