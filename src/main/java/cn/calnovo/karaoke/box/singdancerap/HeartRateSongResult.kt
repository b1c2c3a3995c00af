/*
 * Summary of heart-rate activity over one song's play window, with nullable heart-rate aggregates
 * alongside the recorded samples.
 */
package cn.calnovo.karaoke.box.singdancerap

data class HeartRateSongResult(
    val songId: String,
    val songName: String,
    val startedAtMillis: Long,
    val endedAtMillis: Long,
    val calories: Int,
    val runningMinutes: Int,
    val averageHeartRate: Int?,
    val maxHeartRate: Int?,
    val minHeartRate: Int?,
    val heartRateSamples: List<HeartRateSample2>
)
