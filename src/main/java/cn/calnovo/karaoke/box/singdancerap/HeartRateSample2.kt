/*
 * One heart-rate reading with its millisecond timestamp, source and optional user id.
 */
package cn.calnovo.karaoke.box.singdancerap

data class HeartRateSample2(
    val heartRate: Int,
    val timestampMillis: Long,
    val source: HeartRateDataSource,
    val userUuid: String? = null
)
