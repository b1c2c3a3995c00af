/*
 * Tracks each heart-rate data source's transport state and latest valid sample, then chooses which
 * source's reading to report. Callers supply every timestamp. A sample stops counting as fresh
 * once it is older than the timeout or has been explicitly timed out. The selected source is kept
 * while it stays fresh, and snapshot may change that selection. Every public method synchronizes
 * on the instance, so all updates to the shared state are serialized.
 */
package com.albera.singdancerap.heartrate

internal class HeartRateStateCoordinator(
    private val sampleTimeoutMillis: Long = 5_000L
) {
    private data class SourceState(
        var transportState: HeartRateTransportState = HeartRateTransportState.IDLE,
        var transportUpdatedAt: Long = 0L,
        var heartRate: Int = 0,
        var lastValidSampleTime: Long = 0L,
        var sampleInvalidated: Boolean = false
    )

    /**
     * One mutable state per enum constant is created up front, so getValue cannot fail for any
     * source.
     */
    private val states = HeartRateManager.DataSource.values().associateWith { SourceState() }
    private var selectedSource: HeartRateManager.DataSource? = null

    @Synchronized
    fun setTransportState(
        source: HeartRateManager.DataSource,
        state: HeartRateTransportState,
        now: Long
    ) {
        val current = states.getValue(source)
        current.transportState = state
        // This timestamp lets snapshot pick the most recently changed non-idle transport when no
        // source has a sample.
        current.transportUpdatedAt = now
    }

    @Synchronized
    fun isBleReconnectRecovered(now: Long): Boolean {
        val ble = states.getValue(HeartRateManager.DataSource.BLE)
        // A connection alone is not enough; BLE must also have a fresh sample.
        return ble.transportState == HeartRateTransportState.CONNECTED && isFresh(ble, now)
    }

    @Synchronized
    fun recordValidSample(
        source: HeartRateManager.DataSource,
        heartRate: Int,
        now: Long
    ): Boolean {
        // Out-of-range readings return false and leave the state untouched; a reading of 30 keeps
        // the previous sample.
        if (heartRate !in 40..220) return false

        val current = states.getValue(source)
        // This is evaluated before the new sample is stored.
        val selectedIsFresh = selectedSource?.let { selected ->
            isFresh(states.getValue(selected), now)
        } ?: false

        current.heartRate = heartRate
        current.lastValidSampleTime = now
        current.sampleInvalidated = false

        // Another source replaces the selection only when it is missing or stale. For example, if
        // BLE is selected with a sample 2000 ms old, a sample from another source is stored but
        // BLE stays selected.
        if (selectedSource == null || !selectedIsFresh || selectedSource == source) {
            selectedSource = source
        }
        return true
    }

    @Synchronized
    fun isSourceFresh(source: HeartRateManager.DataSource, now: Long): Boolean {
        return isFresh(states.getValue(source), now)
    }

    @Synchronized
    fun markSourceTimedOut(source: HeartRateManager.DataSource, now: Long): Boolean {
        val current = states.getValue(source)
        // For a sample at 1000 with the default timeout, now 5999 returns false and now 6000 marks
        // it timed out.
        if (current.lastValidSampleTime <= 0L || current.sampleInvalidated ||
            now - current.lastValidSampleTime < sampleTimeoutMillis
        ) {
            return false
        }

        current.sampleInvalidated = true
        // Clearing the selection lets the next sample or snapshot choose another source.
        if (selectedSource == source) selectedSource = null
        return true
    }

    @Synchronized
    fun resetSamples() {
        // Transport states and their timestamps are kept; only the sample data is cleared.
        states.values.forEach {
            it.heartRate = 0
            it.lastValidSampleTime = 0L
            it.sampleInvalidated = false
        }
        selectedSource = null
    }

    @Synchronized
    fun transportState(source: HeartRateManager.DataSource): HeartRateTransportState =
        states.getValue(source).transportState

    /**
     * Prefers the selected fresh source, then the newest fresh one; otherwise falls back to the
     * newest stale sample, and finally to the most recently updated non-idle transport.
     */
    @Synchronized
    fun snapshot(now: Long): LiveHeartRateSnapshot {
        val fresh = states.filterValues { isFresh(it, now) }
        val source = selectedSource?.takeIf { fresh.containsKey(it) }
            ?: fresh.entries.maxByOrNull { it.value.lastValidSampleTime }?.key
            ?: run {
                // A stale fallback reports a heart rate of 0 but keeps the last sample time.
                val latestStale = states.filterValues { it.lastValidSampleTime > 0L }
                    .entries.maxByOrNull { it.value.lastValidSampleTime }
                if (latestStale != null) {
                    return LiveHeartRateSnapshot(
                        source = latestStale.key,
                        transportState = latestStale.value.transportState,
                        dataState = HeartRateDataState.STALE,
                        heartRate = 0,
                        lastValidSampleTime = latestStale.value.lastValidSampleTime
                    )
                }
                val latestTransport = states.filterValues {
                    it.transportUpdatedAt > 0L && it.transportState != HeartRateTransportState.IDLE
                }.entries.maxByOrNull { it.value.transportUpdatedAt }
                return LiveHeartRateSnapshot(
                    source = latestTransport?.key,
                    transportState = latestTransport?.value?.transportState ?: HeartRateTransportState.IDLE,
                    dataState = HeartRateDataState.NO_SAMPLE,
                    heartRate = 0,
                    lastValidSampleTime = 0L
                )
            }
        // Writing the choice back makes a newest-fresh pick the sticky selection.
        selectedSource = source
        val value = states.getValue(source)
        return LiveHeartRateSnapshot(
            source = source,
            transportState = value.transportState,
            dataState = HeartRateDataState.FRESH,
            heartRate = value.heartRate,
            lastValidSampleTime = value.lastValidSampleTime
        )
    }

    /**
     * The bound is inclusive: a sample at 10000 stays fresh through now = 15000 with the default
     * timeout.
     */
    private fun isFresh(state: SourceState, now: Long): Boolean =
        state.lastValidSampleTime > 0L && !state.sampleInvalidated &&
            now - state.lastValidSampleTime <= sampleTimeoutMillis
}
