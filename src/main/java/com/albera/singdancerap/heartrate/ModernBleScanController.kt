/*
 * Runs a BLE scan through the BluetoothLeScanner API. If that scan stays silent, it falls back to
 * the legacy LeScanCallback controller. startScan registers a callback tied to one scan generation
 * and posts a delayed runnable on fallbackHandler. A per-scan AtomicInteger decides whether the
 * first modern callback or that runnable wins, so only one path handles the scan. After the
 * fallback has fired, a companion flag sends later startScan calls straight to the legacy
 * controller. stopScan cancels the pending runnable, stops whichever path is running and resets
 * the generation so stale callbacks are ignored.
 */
package com.albera.singdancerap.heartrate

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import android.os.Handler
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
internal class ModernBleScanController(
    private val receiver: BleHeartRateReceiver,
    private val fallbackHandler: Handler
) : BleScanController {
    /**
     * isActiveCallback compares against this identity, so results from a replaced or stopped
     * callback are ignored.
     */
    @Volatile
    private var activeModernCallback: ScanCallback? = null

    @Volatile
    private var activeFallbackRunnable: Runnable? = null

    /**
     * True while fallbackController owns the scan. It makes isActiveCallback reject modern
     * callbacks and tells stopScan to stop the legacy scan as well.
     */
    @Volatile
    private var usingLegacyFallback = false

    private val fallbackController = LegacyBleScanController(receiver)
    @Volatile
    private var activeAdapter: BluetoothAdapter? = null

    /**
     * Set in startScan and reset to NO_SCAN_GENERATION in stopScan, so callbacks and fallback
     * removals keyed to an older generation do nothing.
     */
    @Volatile
    private var activeScanGeneration: Long = NO_SCAN_GENERATION

    /**
     * Settles the race between modern callbacks and the fallback runnable. The first modern
     * callback moves WAITING to SEEN, and later ones also pass. Once the runnable has moved
     * WAITING to CLAIMED, every modern callback gets false. The loop rereads the state when
     * compareAndSet loses to another thread.
     */
    private fun claimModernCallbackPath(scanPathState: AtomicInteger): Boolean {
        while (true) {
            when (scanPathState.get()) {
                MODERN_SCAN_WAITING -> if (scanPathState.compareAndSet(MODERN_SCAN_WAITING, MODERN_CALLBACK_SEEN)) {
                    return true
                }
                MODERN_CALLBACK_SEEN -> return true
                LEGACY_FALLBACK_CLAIMED -> return false
            }
        }
    }

    private fun createModernCallback(
        scanGeneration: Long,
        scanPathState: AtomicInteger
    ) = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            // Both checks must pass: the callback must still be current, and the fallback must not
            // have claimed this scan.
            if (!isActiveCallback(this, scanGeneration) || !claimModernCallbackPath(scanPathState)) return
            receiver.logScanCallbackEntry("modern", result?.device, result?.rssi ?: 0)
            // Any modern callback shows the scanner is working, so the pending legacy fallback is
            // cancelled.
            removeFallbackForGeneration(scanGeneration)
            result?.let { scanResult ->
                val device = scanResult.device
                val scanRecord = scanResult.scanRecord
                val uuids = scanRecord?.serviceUuids
                val rawScanRecord = scanRecord?.bytes
                val candidate = HeartRateBleAdvertisementMatcher.isHeartRateCandidate(
                    device,
                    uuids,
                    rawScanRecord
                )
                receiver.logScanCandidate(
                    "modern",
                    device,
                    scanResult.rssi,
                    serviceUuids = uuids,
                    manufacturerData = rawScanRecord,
                    isCandidate = candidate
                )
                if (candidate) {
                    receiver.onDeviceFound(device, scanResult.rssi, scanGeneration)
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            // A failure also claims the modern path, so the fallback never starts and the receiver
            // gets the error instead.
            if (!isActiveCallback(this, scanGeneration) || !claimModernCallbackPath(scanPathState)) return
            removeFallbackForGeneration(scanGeneration)
            receiver.setScanError(
                scanGeneration,
                HeartRateError(
                    HeartRateErrorCode.SCAN_FAILED,
                    "BLE scan failed: $errorCode"
                )
            )
        }
    }

    private fun isActiveCallback(
        callback: ScanCallback,
        scanGeneration: Long
    ): Boolean {
        return activeModernCallback === callback &&
            activeScanGeneration == scanGeneration &&
            receiver.isScanGenerationActive(scanGeneration) &&
            !usingLegacyFallback
    }

    private fun removeActiveFallback() {
        val runnable = activeFallbackRunnable ?: return
        activeFallbackRunnable = null
        fallbackHandler.removeCallbacks(runnable)
    }

    /**
     * Stops a callback from an older generation from cancelling the fallback scheduled for the
     * current one.
     */
    private fun removeFallbackForGeneration(scanGeneration: Long) {
        if (activeScanGeneration == scanGeneration) {
            removeActiveFallback()
        }
    }

    private fun scheduleLegacyFallback(
        adapter: BluetoothAdapter,
        callback: ScanCallback,
        scanGeneration: Long,
        scanPathState: AtomicInteger
    ) {
        // Declared before the Runnable so the lambda can compare its own instance with
        // activeFallbackRunnable. A runnable that has been removed or replaced then returns
        // without acting.
        var fallbackRunnable: Runnable? = null
        val runnable = Runnable {
            if (activeFallbackRunnable !== fallbackRunnable ||
                !isActiveCallback(callback, scanGeneration)
            ) {
                return@Runnable
            }
            // Proceeds only if no modern callback has claimed the path first. The state never
            // returns to WAITING, so the fallback runs at most once per scan.
            if (!scanPathState.compareAndSet(
                    MODERN_SCAN_WAITING,
                    LEGACY_FALLBACK_CLAIMED
                )
            ) {
                return@Runnable
            }
            activeFallbackRunnable = null
            activeModernCallback = null
            Log.w("BleHeartRateReceiver", "event=modern_scan_no_callback action=fallback_legacy")
            // From here on, startScan skips the modern scanner and starts the legacy controller
            // directly.
            modernScanNoCallbackInProcess = true
            try {
                adapter.bluetoothLeScanner?.stopScan(callback)
                // If the receiver has ended this generation, no legacy scan is started.
                if (!receiver.isScanGenerationActive(scanGeneration)) return@Runnable
                usingLegacyFallback = true
                fallbackController.startScan(adapter, scanGeneration)
                // Restarting the receiver's timeout gives the legacy scan its own full window. If
                // the generation ended during startScan, the legacy scan that just started is
                // stopped again.
                if (receiver.isScanGenerationActive(scanGeneration)) {
                    receiver.restartScanTimeoutForActiveScan(
                        "modern_fallback_legacy",
                        scanGeneration
                    )
                } else {
                    fallbackController.stopScan(adapter)
                }
            } catch (error: SecurityException) {
                // A SecurityException raised after the legacy scan started stops that scan before
                // the permission error is reported.
                if (usingLegacyFallback) {
                    runCatching { fallbackController.stopScan(adapter) }
                    usingLegacyFallback = false
                }
                receiver.setScanError(
                    scanGeneration,
                    HeartRateError(
                        HeartRateErrorCode.PERMISSION_DENIED,
                        "BLE fallback scan permission denied",
                        error
                    )
                )
                Log.e("BleHeartRateReceiver", "BLE fallback scan permission denied", error)
            }
        }
        fallbackRunnable = runnable
        activeFallbackRunnable = runnable
        fallbackHandler.postDelayed(
            runnable,
            MODERN_SCAN_NO_CALLBACK_FALLBACK_MS
        )
    }

    override fun startScan(adapter: BluetoothAdapter, scanGeneration: Long) {
        // Cancels any fallback left from the previous scan before the new generation is installed.
        removeActiveFallback()
        usingLegacyFallback = false
        activeAdapter = adapter
        activeScanGeneration = scanGeneration

        // For example, once a fallback has fired, a later startScan for generation 7 calls
        // fallbackController.startScan(adapter, 7) and posts no fallback runnable.
        if (modernScanNoCallbackInProcess) {
            usingLegacyFallback = true
            fallbackController.startScan(adapter, scanGeneration)
            return
        }

        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            activeAdapter = null
            receiver.setScanError(
                scanGeneration,
                HeartRateError(
                    HeartRateErrorCode.BLUETOOTH_UNAVAILABLE,
                    "BLE scanner is unavailable"
                )
            )
            return
        }

        // A new state per scan, so the race outcome of an earlier scan cannot affect this one.
        val scanPathState = AtomicInteger(MODERN_SCAN_WAITING)
        val callback = createModernCallback(scanGeneration, scanPathState)
        activeModernCallback = callback
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        scanner.startScan(null, settings, callback)
        // Posted after startScan. If no modern callback arrives within
        // MODERN_SCAN_NO_CALLBACK_FALLBACK_MS (2.5 s), the runnable switches to the legacy scan.
        scheduleLegacyFallback(adapter, callback, scanGeneration, scanPathState)
    }

    override fun stopScan(adapter: BluetoothAdapter) {
        removeActiveFallback()
        // Reset before stopping, so any callback or runnable still in flight sees a mismatched
        // generation and does nothing.
        activeScanGeneration = NO_SCAN_GENERATION
        val callback = activeModernCallback
        activeModernCallback = null
        callback?.let { adapter.bluetoothLeScanner?.stopScan(it) }
        if (usingLegacyFallback) {
            fallbackController.stopScan(adapter)
        }
        if (activeAdapter == adapter) activeAdapter = null
        usingLegacyFallback = false
    }

    private companion object {
        private const val MODERN_SCAN_WAITING = 0
        private const val MODERN_CALLBACK_SEEN = 1
        private const val LEGACY_FALLBACK_CLAIMED = 2
        private const val NO_SCAN_GENERATION = -1L
        private const val MODERN_SCAN_NO_CALLBACK_FALLBACK_MS = 2_500L
        /**
         * As companion state, this flag is shared by every instance. No shown code clears it once
         * it is set.
         */
        @Volatile
        private var modernScanNoCallbackInProcess = false
    }
}
