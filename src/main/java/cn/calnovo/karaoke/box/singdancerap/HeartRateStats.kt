/*
 * Aggregate heart-rate figures plus a record count, all defaulting to zero.
 */
package cn.calnovo.karaoke.box.singdancerap

data class HeartRateStats(
    val currentHeartRate: Int = 0,
    val averageHeartRate: Int = 0,
    val maxHeartRate: Int = 0,
    val minHeartRate: Int = 0,
    val recordCount: Int = 0
)
