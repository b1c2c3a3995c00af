/*
 * One finished workout session: the device, its timing and totals, a nullable heart-rate summary
 * and the per-song results.
 */
package com.albera.singdancerap.heartrate

data class SportRecordPayload(
    val sessionId: String,
    val deviceId: String,
    val startTimeMillis: Long,
    val endTimeMillis: Long,
    val durationSeconds: Int,
    val totalCalories: Int,
    val songCount: Int,
    val averageHeartRate: Int?,
    val maxHeartRate: Int?,
    val minHeartRate: Int?,
    val songs: List<SongRecordResult>
)
