/*
 * Exposes BLE heart-rate scanning and connection to callers as state flows, while a delegate does
 * the radio work on a dedicated handler thread and reports back through the internal methods. Each
 * scan start, stop, release and successful timeout bumps a shared generation counter. Work queued
 * on the worker and generation-tagged delegate callbacks are dropped once a newer generation
 * exists. Scan timeouts run as coroutines on the main dispatcher. release must come last, since it
 * quits the worker thread after a final stop and disconnect.
 */
package com.albera.singdancerap.heartrate

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelUuid
import android.util.Log
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * BLE Heart Rate Receiver.
 *
 * - This class manages UI-facing state and lifecycle orchestration only.
 * - BLE scanning and connection work is delegated to a [BleHeartRateDelegate].
 */
class BleHeartRateReceiver(context: Context) {

    companion object {
        private const val TAG = "BleHeartRateReceiver"
        /**
         * Used when startScan gets no timeout; restartScanTimeoutForActiveScan reuses whatever
         * length the last startScan stored instead.
         */
        private const val DEFAULT_SCAN_TIMEOUT_MS = 10_000L
        /**
         * Cap on scan_candidate and scan_callback log lines together; startScan resets the
         * counter, so the cap applies per scan.
         */
        private const val MAX_SCAN_DIAGNOSTIC_LOGS = 40

        /**
         * Standard 16-bit Heart Rate service and Heart Rate Measurement characteristic numbers,
         * expanded onto the Bluetooth base UUID.
         */
        val HEART_RATE_SERVICE_UUID: UUID =
            UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")

        val HEART_RATE_MEASUREMENT_UUID: UUID =
            UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
    }

    /**
     * One scan result; onDeviceFound keeps one entry per device address, holding the latest name
     * and RSSI.
     */
    data class BleDeviceInfo(
        val device: BluetoothDevice,
        val name: String,
        val rssi: Int
    )

    enum class ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    private val appContext: Context = context.applicationContext
    // Shared scope for async work like timeout scheduling that occurs
    // after delegate callbacks return.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Background thread that runs every scan start and stop and the final stop and disconnect in
     * order; it is started here and quit by release.
     */
    private val scanWorkerThread = HandlerThread("HeartRateBleScan").also { it.start() }
    private val scanWorkerHandler = Handler(scanWorkerThread.looper)
    /**
     * startScan, stopScan, release and a successful timeout each increment this;
     * isScanGenerationActive compares a captured value against it.
     */
    private val scanGeneration = AtomicLong(0L)

    private val _discoveredDevices = MutableStateFlow<List<BleDeviceInfo>>(emptyList())
    val discoveredDevices: StateFlow<List<BleDeviceInfo>> = _discoveredDevices

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState

    private val _error = MutableStateFlow<HeartRateError?>(null)
    val error: StateFlow<HeartRateError?> = _error

    /**
     * Receives each bpm passed to onHeartRateValue; when null the value is only logged.
     */
    var onHeartRateReceived: ((Int) -> Unit)? = null

    /**
     * Volatile because isScanGenerationActive reads it from the worker thread and coroutines
     * without holding the receiver's lock.
     */
    @Volatile
    private var released: Boolean = false
    /**
     * Remembered so a restarted timeout uses the same length as the scan it belongs to.
     */
    private var activeScanTimeoutMs: Long = DEFAULT_SCAN_TIMEOUT_MS
    private var bluetoothEnvironmentLogged: Boolean = false
    private var scanDiagnosticLogCount: Int = 0
    private var scanTimeoutJob: Job? = null
    private val delegate: BleHeartRateDelegate = BleHeartRateDelegateFactory.create(
        context.applicationContext,
        this,
        scanWorkerHandler
    )

    /**
     * Begins a fresh scan. The new generation makes earlier queued tasks, timers and callbacks
     * stale before the results are cleared, so a late onDeviceFound from the old scan cannot
     * refill the list. The worker then stops any old scan and starts the new one, rechecking the
     * generation after each step. Example: startScan makes the generation 3, then stopScan makes
     * it 4 while the delegate is starting; the post-start check sees 4, stops the scan just begun
     * and schedules no timeout.
     */
    @Synchronized
    fun startScan(timeoutMs: Long = DEFAULT_SCAN_TIMEOUT_MS) {
        if (released) return
        val generation = scanGeneration.incrementAndGet()
        cancelScanTimeout()
        _error.value = null
        // Clear stale results only after advancing the generation.
        _discoveredDevices.value = emptyList()
        scanDiagnosticLogCount = 0
        activeScanTimeoutMs = timeoutMs
        Log.i(TAG, "event=scan_start timeoutMs=$timeoutMs")
        logBluetoothEnvironmentOnce()
        // Drops queued stop and start tasks from earlier calls so only this call's task runs.
        scanWorkerHandler.removeCallbacksAndMessages(null)
        scanWorkerHandler.post {
            // Stops a scan left from an earlier generation so it is not left running beside the
            // new one.
            delegate.stopScan(generation)
            if (!isScanGenerationActive(generation)) return@post

            val started = delegate.startScan(generation)
            // Another call may have advanced the generation while the delegate was starting the
            // scan.
            if (!isScanGenerationActive(generation)) {
                if (started) delegate.stopScan(generation)
                return@post
            }
            if (started) {
                // Keep timeout management off the Bluetooth worker thread.
                scope.launch {
                    // Rechecked because the generation can change between launching this coroutine
                    // and it running.
                    if (isScanGenerationActive(generation)) {
                        scheduleScanTimeout(timeoutMs, generation)
                        Log.d(TAG, "BLE scan started")
                    }
                }
            }
        }
    }

    /**
     * Advances the generation so pending start tasks, timers and device callbacks for the current
     * scan are ignored, then queues a delegate stop tagged with the new generation. Results and
     * error stay as they are.
     */
    @Synchronized
    fun stopScan() {
        if (released) return
        val generation = scanGeneration.incrementAndGet()
        cancelScanTimeout()
        enqueueStopScan(generation)
    }

    fun connectDevice(device: BluetoothDevice) {
        delegate.connectDevice(device)
    }

    fun reconnectLastDevice() {
        delegate.reconnectLastDevice()
    }

    fun disconnect() {
        delegate.disconnect()
    }

    /**
     * One-way shutdown. Setting released makes isScanGenerationActive false for every generation,
     * which would make enqueueStopScan do nothing, so the final stop and disconnect are posted
     * directly. The worker thread quits in finally even if either call throws, and later calls to
     * startScan, stopScan and release return at once.
     */
    @Synchronized
    fun release() {
        if (released) return
        released = true
        scanGeneration.incrementAndGet()
        cancelScanTimeout()
        scanWorkerHandler.removeCallbacksAndMessages(null)
        scanWorkerHandler.post {
            try {
                // Reads the generation when the task runs, which is the value release advanced to.
                delegate.stopScan(scanGeneration.get())
                delegate.disconnect()
            } finally {
                scanWorkerThread.quit()
            }
        }
    }

    /**
     * True only while not released and no start, stop or timeout has advanced the counter since
     * generation was captured.
     */
    internal fun isScanGenerationActive(generation: Long): Boolean {
        return !released && scanGeneration.get() == generation
    }

    internal fun setConnectionState(state: ConnectionState) {
        _connectionState.value = state
    }

    /**
     * Writes regardless of scan generation, unlike setScanError; a later startScan still clears
     * it.
     */
    internal fun setError(error: HeartRateError) {
        _error.value = error
    }

    /**
     * Errors from a superseded scan are dropped so they cannot overwrite the current scan's state.
     */
    @Synchronized
    internal fun setScanError(generation: Long, error: HeartRateError) {
        if (isScanGenerationActive(generation)) {
            _error.value = error
        }
    }

    internal fun onHeartRateValue(bpm: Int) {
        Log.d(TAG, "Heart rate received: $bpm bpm")
        onHeartRateReceived?.invoke(bpm)
    }

    /**
     * Merges one advertisement into the results: a listed address is replaced in place, otherwise
     * added, and the list is republished sorted strongest first. Example: entries at -70 and -55
     * plus a new -60 give -55, -60, -70. Synchronized so concurrent callbacks cannot lose each
     * other's read-modify-write of the flow.
     */
    @Synchronized
    internal fun onDeviceFound(device: BluetoothDevice, rssi: Int, generation: Long) {
        if (!isScanGenerationActive(generation)) return
        // Reading the name can throw SecurityException without Bluetooth permission; that and a
        // null name both fall back to a placeholder.
        val name = try {
            device.name ?: "Unknown Device"
        } catch (e: SecurityException) {
            "Unknown Device"
        }
        val info = BleDeviceInfo(device, name, rssi)

        val current = _discoveredDevices.value.toMutableList()
        val existingIndex = current.indexOfFirst { it.device.address == device.address }
        if (existingIndex >= 0) {
            current[existingIndex] = info
        } else {
            current.add(info)
        }
        _discoveredDevices.value = current.sortedByDescending { it.rssi }
        Log.d(TAG, "Discovered device: $name (${device.address}), RSSI: $rssi")
    }

    /**
     * Restarts the countdown for the current scan with the length stored by startScan; stale
     * generations are ignored both here and when the coroutine runs.
     */
    internal fun restartScanTimeoutForActiveScan(reason: String, generation: Long) {
        if (!isScanGenerationActive(generation)) return
        Log.i(TAG, "event=scan_timeout_restart reason=$reason timeoutMs=$activeScanTimeoutMs")
        // Timer writes belong to the coroutine lane, not the BLE worker callback lane.
        scope.launch {
            if (isScanGenerationActive(generation)) {
                scheduleScanTimeout(activeScanTimeoutMs, generation)
            }
        }
    }

    /**
     * Name and address are read in separate tries so a permission failure on one still logs the
     * other.
     */
    internal fun logScanCandidate(
        source: String,
        device: BluetoothDevice,
        rssi: Int,
        serviceUuids: List<ParcelUuid>? = null,
        manufacturerData: ByteArray? = null,
        isCandidate: Boolean
    ) {
        if (scanDiagnosticLogCount >= MAX_SCAN_DIAGNOSTIC_LOGS) return
        scanDiagnosticLogCount += 1

        val name = try {
            // Blank or whitespace-only names log as Unknown Device.
            device.name?.trim().orEmpty().ifEmpty { "Unknown Device" }
        } catch (e: SecurityException) {
            "SecurityException"
        }
        val address = try {
            device.address ?: "unknown"
        } catch (e: SecurityException) {
            "SecurityException"
        }
        val services = HeartRateBleAdvertisementMatcher.debugServiceSummary(
            serviceUuids,
            manufacturerData
        )

        Log.d(
            TAG,
            "event=scan_candidate source=$source name=$name address=$address rssi=$rssi candidate=$isCandidate services=$services"
        )
    }

    internal fun logScanCallbackEntry(source: String, device: BluetoothDevice?, rssi: Int) {
        if (scanDiagnosticLogCount >= MAX_SCAN_DIAGNOSTIC_LOGS) return
        scanDiagnosticLogCount += 1
        Log.d(TAG, "event=scan_callback source=$source deviceNull=${device == null} rssi=$rssi")
    }

    /**
     * Logs adapter presence, enabled flag, state, bonded count and feature flags once per
     * receiver. Each value is read in its own try, so a failure shows as SecurityException, an
     * exception class name or null in the line instead of aborting it.
     */
    private fun logBluetoothEnvironmentOnce() {
        if (bluetoothEnvironmentLogged) return
        bluetoothEnvironmentLogged = true

        val packageManager = appContext.packageManager
        // Falls back to the default adapter when the system service gives none.
        val adapter = try {
            (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
                ?.adapter
                ?: BluetoothAdapter.getDefaultAdapter()
        } catch (e: SecurityException) {
            null
        } catch (e: Exception) {
            null
        }

        val adapterPresent = adapter != null
        val enabled = adapter?.let {
            try {
                it.isEnabled.toString()
            } catch (e: SecurityException) {
                "SecurityException"
            } catch (e: Exception) {
                e.javaClass.simpleName
            }
        } ?: "null"
        val state = adapter?.let {
            try {
                it.state.toString()
            } catch (e: SecurityException) {
                "SecurityException"
            } catch (e: Exception) {
                e.javaClass.simpleName
            }
        } ?: "null"
        val bondedCount = adapter?.let {
            try {
                it.bondedDevices?.size?.toString() ?: "null"
            } catch (e: SecurityException) {
                "SecurityException"
            } catch (e: Exception) {
                e.javaClass.simpleName
            }
        } ?: "null"

        val hasBluetoothFeature = try {
            packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
        } catch (e: Exception) {
            null
        }
        val hasBleFeature = try {
            packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        } catch (e: Exception) {
            null
        }

        Log.i(
            TAG,
            "event=bluetooth_environment adapter=$adapterPresent enabled=$enabled " +
                "state=$state bluetoothFeature=$hasBluetoothFeature bleFeature=$hasBleFeature bondedCount=$bondedCount"
        )
    }

    /**
     * Replaces anything queued on the worker with one stop for generation, skipped if the
     * generation has moved on before posting or before the task runs.
     */
    @Synchronized
    private fun enqueueStopScan(generation: Long) {
        if (!isScanGenerationActive(generation)) return
        scanWorkerHandler.removeCallbacksAndMessages(null)
        scanWorkerHandler.post {
            if (isScanGenerationActive(generation)) {
                delegate.stopScan(generation)
            }
        }
    }

    /**
     * Runs on the main dispatcher like scheduleScanTimeout, so scanTimeoutJob is only changed
     * there; Main.immediate runs it at once when already on the main thread, otherwise later.
     */
    private fun cancelScanTimeout() {
        scope.launch {
            scanTimeoutJob?.cancel()
            scanTimeoutJob = null
        }
    }

    /**
     * Any earlier timer is cancelled first, so at most one countdown is pending.
     */
    private fun scheduleScanTimeout(timeoutMs: Long, generation: Long) {
        scanTimeoutJob?.cancel()
        scanTimeoutJob = scope.launch {
            delay(timeoutMs)
            completeScanTimeout(generation, timeoutMs)
        }
    }

    /**
     * Ends the scan only if its generation is still current, advancing it by compare-and-set so a
     * concurrent start or stop wins. Example: a scan at generation 7 times out; the counter goes
     * from 7 to 8 and a stop tagged 8 is queued. Had stopScan already made it 8, the swap fails
     * and nothing changes.
     */
    @Synchronized
    private fun completeScanTimeout(generation: Long, timeoutMs: Long) {
        if (released) return
        if (!scanGeneration.compareAndSet(generation, generation + 1)) return

        scanTimeoutJob = null
        enqueueStopScan(generation + 1)
        // A timeout is reported as an error only when the scan found nothing.
        if (_discoveredDevices.value.isEmpty()) {
            _error.value = HeartRateError(
                HeartRateErrorCode.SCAN_TIMEOUT,
                "No heart rate device found within ${timeoutMs}ms"
            )
        }
    }
}
