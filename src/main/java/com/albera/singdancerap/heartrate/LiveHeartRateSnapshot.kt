package com.albera.singdancerap.heartrate

/**
 * Live heart-rate state.
 *
 * @property source Current data source, or null.
 * @property transportState Current transport state.
 * @property dataState Current data state.
 * @property heartRate Heart rate in BPM, or 0.
 * @property lastValidSampleTime Timestamp of the last valid sample.
 */
data class LiveHeartRateSnapshot(
    val source: HeartRateManager.DataSource? = null,
    val transportState: HeartRateTransportState = HeartRateTransportState.IDLE,
    val dataState: HeartRateDataState = HeartRateDataState.NO_SAMPLE,
    val heartRate: Int = 0,
    val lastValidSampleTime: Long = 0L
)
