/*
 * Holds one finished song's record: its session, song, time span, calorie outcome, nullable heart
 * rate figures and samples.
 */
package com.albera.singdancerap.heartrate

data class SongRecordResult(
    val session: SingingSessionInfo,
    val song: SongInfo,
    val startedAtMillis: Long,
    val endedAtMillis: Long,
    val calorieResult: CalorieCalculator.CalorieResult,
    val averageHeartRate: Int?,
    val maxHeartRate: Int?,
    val minHeartRate: Int?,
    val heartRateSamples: List<HeartRateSample>
) {
    /**
     * Uses the song's own start and end rather than the session's. For example, 2,500 ms gives 2.
     */
    val durationSeconds: Int
        get() = ((endedAtMillis - startedAtMillis).coerceAtLeast(0) / 1000L).toInt()
}
