/*
 * Readings and counters for inspecting heart-rate processing; every field has a default, so an
 * empty instance is valid.
 */
package cn.calnovo.karaoke.box.singdancerap

data class HeartRateDiagnostics(
    val source: HeartRateDataSource? = null,
    val rawHeartRate: Int = 0,
    val smoothedHeartRate: Int = 0,
    val validCount: Int = 0,
    val invalidCount: Int = 0,
    val lastUpdateTime: Long = 0,
    val lastInvalidReason: String = ""
)
