/*
 * Carries one finished song's identity, duration, calories, optional heart-rate figures, and start
 * and end times in milliseconds.
 */
package com.albera.singdancerap.heartrate

data class SportRecordSongRequest(
    val songId: String,
    val songName: String,
    val durationSeconds: Int,
    val calories: Int,
    val averageHeartRate: Int?,
    val maxHeartRate: Int?,
    val minHeartRate: Int?,
    val startTimeMillis: Long,
    val endTimeMillis: Long
)
