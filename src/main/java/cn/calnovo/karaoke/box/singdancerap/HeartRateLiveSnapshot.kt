/*
 * A point-in-time view of a live heart-rate feed. It defaults to idle with no sample and works out
 * its own display state.
 */
package cn.calnovo.karaoke.box.singdancerap

data class HeartRateLiveSnapshot(
    val source: HeartRateDataSource? = null,
    val transportState: HeartRateTransportState = HeartRateTransportState.IDLE,
    val dataState: HeartRateDataState = HeartRateDataState.NO_SAMPLE,
    val heartRate: Int = 0,
    val lastValidSampleTime: Long = 0L
) {
    fun getDisplayState(): HeartRateDisplayState {
        // A reading counts only when it is fresh and within 40..220 bpm inclusive, so a zero or
        // stale value is never shown.
        val validHeartRate = dataState == HeartRateDataState.FRESH && heartRate in 40..220
        // BLE must be CONNECTED, while UDP and mini-program feeds must be RECEIVING; a null source
        // is never connected.
        val connected = when (source) {
            HeartRateDataSource.BLE -> transportState == HeartRateTransportState.CONNECTED
            HeartRateDataSource.UDP -> transportState == HeartRateTransportState.RECEIVING
            HeartRateDataSource.MINI_PROGRAM -> transportState == HeartRateTransportState.RECEIVING
            null -> false
        }
        return when {
            // Example: UDP RECEIVING and FRESH with 121 gives HIGH; 120 gives MEDIUM; 30 gives
            // UNCONNECTED.
            !connected || !validHeartRate -> HeartRateDisplayState.UNCONNECTED
            heartRate > 120 -> HeartRateDisplayState.HIGH
            else -> HeartRateDisplayState.MEDIUM
        }
    }
}
