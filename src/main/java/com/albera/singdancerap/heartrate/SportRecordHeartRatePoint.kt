/*
 * One timestamped heart-rate reading, with its source, ready for upload.
 */
package com.albera.singdancerap.heartrate

data class SportRecordHeartRatePoint(
    val timestampMillis: Long,
    val value: Int,
    val source: HeartRateManager.DataSource
)
