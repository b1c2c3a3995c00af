/*
 * Merges heart-rate readings from a BLE receiver and a UDP receiver into one set of observable
 * state flows. Receiver callbacks are relaunched onto a main-thread coroutine scope, where each
 * reading is range-checked, averaged per source, stored in a HeartRateStateCoordinator and a
 * sample buffer, and published as stats, diagnostics and a live snapshot. Transport changes from
 * the public calls and from the observed receiver flows all pass through updateTransport, which
 * writes to the coordinator under stateLock and then republishes the snapshot that source, current
 * rate and SDK state are derived from. A per-source watchdog reports silence after five seconds,
 * and BLE silence or disconnection starts a three-step backoff reconnect loop while
 * reconnectEnabled is set.
 */
package com.albera.singdancerap.heartrate

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 心率数据管理器
 * 统一管理两种数据来源：
 * 1. BLE - 蓝牙心率带
 * 2. UDP - 网络UDP接收
 *
 * 可以一键切换心率数据来源
 */
class HeartRateManager(context: Context) {

    companion object {
        private const val TAG = "HeartRateManager"

        /**
         * Wait before each of the three reconnect attempts; with an 11 s result window per
         * attempt, a fully failing loop takes up to 2+11+4+11+8+11 = 47 s.
         */
        private val RECONNECT_DELAYS_MS = longArrayOf(2000L, 4000L, 8000L)
        /**
         * Bounds how long one attempt waits for the receiver to settle on CONNECTED or
         * DISCONNECTED; running out counts as a failed attempt.
         */
        private const val BLE_RECONNECT_RESULT_TIMEOUT_MS = 11000L
        /**
         * Used both by the coordinator and by the watchdog, which fires after this long without a
         * valid sample.
         */
        private const val DATA_TIMEOUT_MS = 5000L
        /**
         * Number of recent raw readings averaged per source: 70, 80, 90 gives 80; a following 100
         * drops the 70 and gives 90.
         */
        private const val SMOOTHING_WINDOW = 3

        /**
         * Only a valid BLE sample cancels the reconnect loop; UDP data leaves a running BLE loop
         * alone.
         */
        internal fun shouldCancelBleReconnect(source: DataSource): Boolean = source == DataSource.BLE
    }

    // 数据来源
    enum class DataSource {
        BLE,    // 蓝牙心率带
        UDP     // 网络UDP接收
    }

    // BLE心率接收器
    val bleReceiver = BleHeartRateReceiver(context)

    // UDP心率接收器
    val udpReceiver = UdpHeartRateReceiver()

    /**
     * A SupervisorJob keeps one failing child from cancelling the collectors and watchdogs;
     * release cancels it, after which nothing launched on the scope runs.
     */
    private val supervisorJob = SupervisorJob()
    /**
     * Main.immediate runs callbacks and collectors on the main thread, so the unsynchronized lists
     * and counters below are touched there when reached through the scope.
     */
    private val scope = CoroutineScope(supervisorJob + Dispatchers.Main.immediate)
    /**
     * At most one reconnect loop exists because scheduleBleReconnects returns early while this job
     * is active.
     */
    private var reconnectJob: Job? = null
    /**
     * Set by the BLE enable, connect and reconnect calls; cleared by disconnectBle, release and a
     * fully failed loop, and checked again after every backoff delay.
     */
    private var reconnectEnabled = false

    /** 心率统计数据 */
    data class HeartRateStats(
        val currentHeartRate: Int = 0,
        val averageHeartRate: Int = 0,
        val maxHeartRate: Int = 0,
        val minHeartRate: Int = 0,
        val recordCount: Int = 0
    )

    /**
     * An invalid reading updates this by copy, keeping the previous smoothed value and valid
     * count; a valid reading rebuilds it, which also empties lastInvalidReason.
     */
    data class HeartRateDiagnostics(
        val source: DataSource? = null,
        val rawHeartRate: Int = 0,
        val smoothedHeartRate: Int = 0,
        val validCount: Int = 0,
        val invalidCount: Int = 0,
        val lastUpdateTime: Long = 0,
        val lastInvalidReason: String = ""
    )

    /**
     * Never written directly; publishLiveSnapshot derives it from each snapshot through
     * sdkStateFor.
     */
    private val _sdkState = MutableStateFlow(HeartRateSdkState.IDLE)
    val sdkState: StateFlow<HeartRateSdkState> = _sdkState

    /**
     * Holds the latest error from any path; nothing here resets it to null, not even resetStats.
     */
    private val _lastError = MutableStateFlow<HeartRateError?>(null)
    val lastError: StateFlow<HeartRateError?> = _lastError

    // 当前数据来源
    private val _currentDataSource = MutableStateFlow<DataSource?>(null)
    /**
     * Mirrors the source chosen by the coordinator's snapshot, not whichever enable call ran last.
     */
    val currentDataSource: StateFlow<DataSource?> = _currentDataSource

    // 当前心率值
    private val _currentHeartRate = MutableStateFlow(0)
    val currentHeartRate: StateFlow<Int> = _currentHeartRate

    // 统计数据
    private val _heartRateStats = MutableStateFlow(HeartRateStats())
    val heartRateStats: StateFlow<HeartRateStats> = _heartRateStats

    private val _heartRateDiagnostics = MutableStateFlow(HeartRateDiagnostics())
    val heartRateDiagnostics: StateFlow<HeartRateDiagnostics> = _heartRateDiagnostics

    /**
     * Holds per-source transport state and sample freshness; every call into it is wrapped in
     * synchronized(stateLock).
     */
    private val stateCoordinator = HeartRateStateCoordinator(DATA_TIMEOUT_MS)
    private val _liveHeartRateSnapshot = MutableStateFlow(LiveHeartRateSnapshot())
    val liveHeartRateSnapshot: StateFlow<LiveHeartRateSnapshot> = _liveHeartRateSnapshot
    private val stateLock = Any()
    /**
     * At most one watchdog per source, replaced on every valid sample and cancelled on release.
     */
    private val dataTimeoutJobs = mutableMapOf<DataSource, Job>()
    /**
     * Raw, unsmoothed readings per source, trimmed to SMOOTHING_WINDOW; used only for smoothing.
     */
    private val heartRateHistoryBySource = mutableMapOf<DataSource, MutableList<Int>>()
    /**
     * Every smoothed valid value since the last reset, so the average and record count cover the
     * whole session.
     */
    private val allHeartRates = mutableListOf<Int>()
    private val sampleBuffer = HeartRateSampleBuffer()
    /**
     * Out-of-range readings are only counted here and never enter the history, stats or buffer.
     */
    private var invalidHeartRateCount = 0

    private fun cancelDataTimeout(source: DataSource) {
        dataTimeoutJobs.remove(source)?.cancel()
    }

    /**
     * Inclusive bounds: 40 and 220 pass, 39 and 221 are rejected.
     */
    private fun isValidHeartRate(heartRate: Int): Boolean = heartRate in 40..220

    /**
     * Each callback only launches onto the scope, so processing happens on the main dispatcher
     * whatever thread the receiver calls from.
     */
    init {
        // 设置BLE接收回调
        bleReceiver.onHeartRateReceived = { heartRate ->
            scope.launch {
                onHeartRateReceived(heartRate, DataSource.BLE)
            }
        }

        // 设置UDP接收回调
        udpReceiver.onHeartRateReceived = { heartRate ->
            scope.launch {
                onHeartRateReceived(heartRate, DataSource.UDP)
            }
        }

        // Collectors start at construction, so receiver state changes are tracked before any start
        // call.
        observeBleState()
        observeUdpState()
        observeErrors()
    }

    /**
     * 启动BLE扫描
     */
    fun startBleScan(timeoutMs: Long = 10000) {
        // enableBleSource sets IDLE first; SCANNING then overrides it before the scan begins.
        enableBleSource()
        updateTransport(DataSource.BLE, HeartRateTransportState.SCANNING)
        bleReceiver.startScan(timeoutMs)
    }

    /**
     * 启动UDP服务器
     */
    fun startUdpServer() {
        enableUdpSource()
    }

    /**
     * 停止BLE扫描
     */
    fun stopBleScan() {
        bleReceiver.stopScan()
        // Leaves reconnectEnabled unchanged, unlike disconnectBle.
        updateTransport(DataSource.BLE, HeartRateTransportState.IDLE)
    }

    /**
     * 停止UDP服务器
     */
    fun stopUdpServer() {
        udpReceiver.stop()
        // Marks UDP DISCONNECTED, whereas release marks it IDLE.
        updateTransport(DataSource.UDP, HeartRateTransportState.DISCONNECTED)
    }

    fun enableBleSource() {
        // Arms automatic reconnect and stops any running loop without starting a scan or
        // connection.
        reconnectEnabled = true
        reconnectJob?.cancel()
        updateTransport(DataSource.BLE, HeartRateTransportState.IDLE)
        Log.d(TAG, "Switched to BLE source")
    }

    fun enableUdpSource() {
        // The receiver is started before LISTENING is published; its later CONNECTED state moves
        // UDP to RECEIVING through observeUdpState.
        udpReceiver.start()
        updateTransport(DataSource.UDP, HeartRateTransportState.LISTENING)
        Log.d(TAG, "Switched to UDP source")
    }

    fun connectBleDevice(device: BluetoothDevice) {
        reconnectEnabled = true
        reconnectJob?.cancel()
        // CONNECTING is published before the call so the snapshot shows it even before the
        // receiver's flow emits.
        updateTransport(DataSource.BLE, HeartRateTransportState.CONNECTING)
        bleReceiver.connectDevice(device)
    }

    fun disconnectBle() {
        // Cleared before disconnecting so the receiver's resulting DISCONNECTED does not schedule
        // a reconnect loop.
        reconnectEnabled = false
        reconnectJob?.cancel()
        bleReceiver.disconnect()
        updateTransport(DataSource.BLE, HeartRateTransportState.DISCONNECTED)
    }

    fun reconnectBle() {
        reconnectEnabled = true
        reconnectJob?.cancel()
        updateTransport(DataSource.BLE, HeartRateTransportState.RECONNECTING)
        // A single manual attempt; if it ends in DISCONNECTED, the observer starts the backoff
        // loop because reconnect is enabled.
        bleReceiver.reconnectLastDevice()
    }

    fun getLiveHeartRateSnapshot(): LiveHeartRateSnapshot {
        // Recomputed at call time rather than returning the last published value, so freshness
        // reflects the current clock.
        publishLiveSnapshot()
        return _liveHeartRateSnapshot.value
    }

    /**
     * Samples hold the smoothed value, the time it arrived and its source.
     */
    fun heartRateSamplesBetween(startTime: Long, endTime: Long): List<HeartRateSample> =
        sampleBuffer.between(startTime, endTime)

    /**
     * 释放所有资源
     */
    fun release() {
        // Reconnect is disabled before the receiver is released so a DISCONNECTED it emits cannot
        // start a new loop.
        reconnectEnabled = false
        reconnectJob?.cancel()
        dataTimeoutJobs.values.forEach { it.cancel() }
        dataTimeoutJobs.clear()
        bleReceiver.release()
        udpReceiver.stop()
        resetStats()
        // Final states are published while the scope is still alive; the cancel below stops
        // collectors, watchdogs and later callbacks.
        updateTransport(DataSource.BLE, HeartRateTransportState.IDLE)
        updateTransport(DataSource.UDP, HeartRateTransportState.IDLE)
        supervisorJob.cancel()
    }

    /**
     * 重置统计数据
     */
    fun resetStats() {
        // Clears sample data and counters but leaves transport states as they are.
        allHeartRates.clear()
        heartRateHistoryBySource.clear()
        sampleBuffer.clear()
        invalidHeartRateCount = 0
        // A zero recordCount makes the next valid reading become the minimum again.
        _heartRateStats.value = HeartRateStats()
        synchronized(stateLock) {
            stateCoordinator.resetSamples()
        }
        publishLiveSnapshot()
        // Diagnostics keep only the current source; all counts restart from zero.
        _heartRateDiagnostics.value = HeartRateDiagnostics(source = _currentDataSource.value)
        Log.d(TAG, "Heart rate stats reset")
    }

    private fun observeBleState() {
        scope.launch {
            bleReceiver.connectionState.collect { state ->
                val now = System.currentTimeMillis()
                when (state) {
                    BleHeartRateReceiver.ConnectionState.CONNECTING -> {
                        updateTransport(DataSource.BLE, HeartRateTransportState.CONNECTING, now)
                    }
                    BleHeartRateReceiver.ConnectionState.CONNECTED -> {
                        updateTransport(DataSource.BLE, HeartRateTransportState.CONNECTED, now)
                    }
                    BleHeartRateReceiver.ConnectionState.DISCONNECTED -> {
                        updateTransport(DataSource.BLE, HeartRateTransportState.DISCONNECTED, now)
                        // Every receiver DISCONNECTED calls this, but an already active loop makes
                        // it return, so a loop's own failed attempts don't start nested loops.
                        if (reconnectEnabled) scheduleBleReconnects()
                    }
                    else -> Unit
                }
            }
        }
    }

    private fun observeUdpState() {
        scope.launch {
            udpReceiver.connectionState.collect { state ->
                when (state) {
                    UdpHeartRateReceiver.ConnectionState.CONNECTED -> {
                        // The UDP receiver's CONNECTED is shown as RECEIVING.
                        updateTransport(DataSource.UDP, HeartRateTransportState.RECEIVING)
                    }
                    UdpHeartRateReceiver.ConnectionState.DISCONNECTED -> {
                        updateTransport(DataSource.UDP, HeartRateTransportState.DISCONNECTED)
                    }
                    else -> Unit
                }
            }
        }
    }

    private fun observeErrors() {
        scope.launch {
            bleReceiver.error.collect { error ->
                if (error != null) {
                    _lastError.value = error
                    updateTransport(
                        DataSource.BLE,
                        when (error.code) {
                            // Scan, adapter and permission problems become ERROR (shown as
                            // FAILED); any other BLE error is treated as a dropped link.
                            HeartRateErrorCode.SCAN_TIMEOUT,
                            HeartRateErrorCode.SCAN_FAILED,
                            HeartRateErrorCode.BLUETOOTH_DISABLED,
                            HeartRateErrorCode.BLUETOOTH_UNAVAILABLE,
                            HeartRateErrorCode.PERMISSION_DENIED -> HeartRateTransportState.ERROR
                            else -> HeartRateTransportState.DISCONNECTED
                        }
                    )
                    if (error.code == HeartRateErrorCode.SCAN_TIMEOUT ||
                        error.code == HeartRateErrorCode.SCAN_FAILED ||
                        error.code == HeartRateErrorCode.BLUETOOTH_DISABLED ||
                        error.code == HeartRateErrorCode.BLUETOOTH_UNAVAILABLE ||
                        error.code == HeartRateErrorCode.PERMISSION_DENIED
                    ) {
                        publishLiveSnapshot()
                    }
                }
            }
        }
    }

    /**
     * 接收到心率数据
     */
    private fun onHeartRateReceived(heartRate: Int, source: DataSource) {
        // Invalid readings skip the coordinator and watchdog, so a stream of only invalid values
        // still lets the data timeout fire.
        if (!isValidHeartRate(heartRate)) {
            invalidHeartRateCount += 1
            _lastError.value = HeartRateError(
                HeartRateErrorCode.INVALID_HEART_RATE,
                "Heart rate out of range(40-220)"
            )
            _heartRateDiagnostics.value = _heartRateDiagnostics.value.copy(
                source = source,
                rawHeartRate = heartRate,
                invalidCount = invalidHeartRateCount,
                lastUpdateTime = System.currentTimeMillis(),
                lastInvalidReason = "Heart rate out of range(40-220)"
            )
            Log.w(TAG, "Invalid heart rate: $heartRate bpm")
            return
        }

        val now = System.currentTimeMillis()
        // Smoothing happens first, so the snapshot, stats and buffer all see the average: a raw 60
        // after 100 and 100 is stored as 86.
        val smoothedHeartRate = smoothHeartRate(heartRate, source)
        synchronized(stateLock) {
            // A valid sample also sets the transport to RECEIVING for UDP or CONNECTED for BLE,
            // even if it was RECONNECTING.
            stateCoordinator.setTransportState(
                source,
                if (source == DataSource.UDP) HeartRateTransportState.RECEIVING
                else HeartRateTransportState.CONNECTED,
                now
            )
            stateCoordinator.recordValidSample(source, smoothedHeartRate, now)
        }
        if (shouldCancelBleReconnect(source)) {
            reconnectJob?.cancel()
        }
        // Restarts this source's watchdog from now.
        startDataTimeoutWatch(source)

        // The list grows before updateStats because the average and recordCount are read from it.
        allHeartRates.add(smoothedHeartRate)
        sampleBuffer.add(HeartRateSample(smoothedHeartRate, now, source))
        updateStats(smoothedHeartRate)
        _heartRateDiagnostics.value = HeartRateDiagnostics(
            source = source,
            rawHeartRate = heartRate,
            smoothedHeartRate = smoothedHeartRate,
            validCount = allHeartRates.size,
            invalidCount = invalidHeartRateCount,
            lastUpdateTime = now
        )
        publishLiveSnapshot(now)

        Log.d(TAG, "Heart rate updated: $smoothedHeartRate bpm, source=$source")
    }

    private fun startDataTimeoutWatch(source: DataSource) {
        // Cancelling first keeps a single watchdog per source.
        cancelDataTimeout(source)
        dataTimeoutJobs[source] = scope.launch {
            delay(DATA_TIMEOUT_MS)
            val error = when (source) {
                // BLE silence is reported as CONNECT_FAILED and UDP silence as UDP_TIMEOUT.
                DataSource.BLE -> HeartRateErrorCode.CONNECT_FAILED
                DataSource.UDP -> HeartRateErrorCode.UDP_TIMEOUT
            }
            val now = System.currentTimeMillis()
            val markedTimeout = synchronized(stateLock) {
                stateCoordinator.markSourceTimedOut(source, now)
            }
            // When the coordinator declines to mark a timeout, no error, republish or reconnect
            // follows.
            if (!markedTimeout) return@launch
            _lastError.value = HeartRateError(
                error,
                "No ${source.name} heart rate update within ${DATA_TIMEOUT_MS}ms"
            )
            publishLiveSnapshot(now)
            // BLE data silence starts the reconnect loop even while the link itself still reports
            // connected.
            if (source == DataSource.BLE && reconnectEnabled) {
                scheduleBleReconnects()
            }
        }
    }

    private fun publishLiveSnapshot(now: Long = System.currentTimeMillis()) {
        // All derived flows are set under one lock from the same snapshot, though subscribers may
        // still observe them change one at a time.
        synchronized(stateLock) {
            val snapshot = stateCoordinator.snapshot(now)
            _liveHeartRateSnapshot.value = snapshot
            _currentDataSource.value = snapshot.source
            _currentHeartRate.value = snapshot.heartRate
            _sdkState.value = sdkStateFor(snapshot)
        }
    }

    /**
     * FRESH data always means LINKED whatever the transport; with no sample, transport progress or
     * FAILED shows, else IDLE; for other data states DISCONNECTED means LOST and otherwise STALE
     * means LOST, else IDLE.
     */
    private fun sdkStateFor(snapshot: LiveHeartRateSnapshot): HeartRateSdkState = when {
        snapshot.dataState == HeartRateDataState.FRESH -> HeartRateSdkState.LINKED
        snapshot.dataState == HeartRateDataState.NO_SAMPLE -> when (snapshot.transportState) {
            HeartRateTransportState.SCANNING -> HeartRateSdkState.SCANNING
            HeartRateTransportState.CONNECTING -> HeartRateSdkState.CONNECTING
            HeartRateTransportState.RECONNECTING -> HeartRateSdkState.RECONNECTING
            HeartRateTransportState.ERROR -> HeartRateSdkState.FAILED
            else -> HeartRateSdkState.IDLE
        }
        else -> when (snapshot.transportState) {
            HeartRateTransportState.SCANNING -> HeartRateSdkState.SCANNING
            HeartRateTransportState.CONNECTING -> HeartRateSdkState.CONNECTING
            HeartRateTransportState.RECONNECTING -> HeartRateSdkState.RECONNECTING
            HeartRateTransportState.ERROR -> HeartRateSdkState.FAILED
            HeartRateTransportState.DISCONNECTED -> HeartRateSdkState.LOST
            else -> if (snapshot.dataState == HeartRateDataState.STALE) HeartRateSdkState.LOST else HeartRateSdkState.IDLE
        }
    }

    // 按来源对最近几次心率取平均值
    private fun smoothHeartRate(heartRate: Int, source: DataSource): Int {
        val history = heartRateHistoryBySource.getOrPut(source) { mutableListOf() }
        history.add(heartRate)
        if (history.size > SMOOTHING_WINDOW) {
            history.removeAt(0)
        }
        // toInt truncates the average: 70 and 71 give 70.5, stored as 70.
        return history.average().toInt()
    }

    private fun scheduleBleReconnects() {
        if (reconnectJob?.isActive == true) return
        reconnectJob = scope.launch {
            for (delayMs in RECONNECT_DELAYS_MS) {
                // RECONNECTING is re-published each round because the previous attempt's
                // DISCONNECTED overwrote it.
                updateTransport(DataSource.BLE, HeartRateTransportState.RECONNECTING)
                delay(delayMs)
                // Checked after the wait so a disconnectBle or release during the delay ends the
                // loop before another attempt.
                if (!reconnectEnabled) return@launch
                bleReceiver.reconnectLastDevice()
                // A successful attempt ends the loop; a valid BLE sample also cancels it through
                // shouldCancelBleReconnect.
                if (awaitBleReconnectResult()) return@launch
            }
            // After the last failure, reconnect stays off until a public BLE call re-enables it,
            // and the transport shows ERROR.
            if (reconnectEnabled) {
                reconnectEnabled = false
                updateTransport(DataSource.BLE, HeartRateTransportState.ERROR)
                _lastError.value = HeartRateError(
                    HeartRateErrorCode.CONNECT_FAILED,
                    "BLE reconnect failed after ${RECONNECT_DELAYS_MS.size} attempts"
                )
            }
        }
    }

    private fun updateStats(heartRate: Int) {
        val current = _heartRateStats.value
        // Max can start from the default 0 because valid values are at least 40; min cannot, hence
        // the recordCount check.
        _heartRateStats.value = current.copy(
            currentHeartRate = heartRate,
            averageHeartRate = allHeartRates.average().toInt(),
            maxHeartRate = maxOf(current.maxHeartRate, heartRate),
            minHeartRate = if (current.recordCount == 0) heartRate else minOf(current.minHeartRate, heartRate),
            recordCount = allHeartRates.size
        )
    }

    private fun updateTransport(
        source: DataSource,
        state: HeartRateTransportState,
        now: Long = System.currentTimeMillis()
    ) {
        // The lock covers only the coordinator write; publishLiveSnapshot takes the same lock
        // itself afterwards.
        synchronized(stateLock) {
            stateCoordinator.setTransportState(source, state, now)
        }
        publishLiveSnapshot(now)
    }

    private suspend fun awaitBleReconnectResult(): Boolean {
        // The first CONNECTED or DISCONNECTED state collected decides the attempt; a timeout
        // returns null, which becomes false.
        return withTimeoutOrNull(BLE_RECONNECT_RESULT_TIMEOUT_MS) {
            bleReceiver.connectionState.first { state ->
                state == BleHeartRateReceiver.ConnectionState.CONNECTED ||
                    state == BleHeartRateReceiver.ConnectionState.DISCONNECTED
            } == BleHeartRateReceiver.ConnectionState.CONNECTED
        } ?: false
    }

}
