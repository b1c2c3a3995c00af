/*
 * Starts and stops a BLE scan through the adapter's older LeScanCallback API and forwards
 * heart-rate candidates to the receiver. startScan builds a new callback tied to one scan
 * generation and stores it as active. stopScan clears that callback, so late results from an old
 * callback are dropped. When startLeScan returns false, a scan error is reported for that
 * generation.
 */
package com.albera.singdancerap.heartrate

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Build
import android.util.Log

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
internal class LegacyBleScanController(
    private val receiver: BleHeartRateReceiver
) : BleScanController {
    @Volatile
    private var activeCallback: BluetoothAdapter.LeScanCallback? = null

    @Suppress("DEPRECATION")
    override fun startScan(adapter: BluetoothAdapter, scanGeneration: Long) {
        val callback = object : BluetoothAdapter.LeScanCallback {
            override fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
                // Drops results once stopScan has cleared or replaced this callback, or once the
                // receiver no longer treats this generation as active.
                if (activeCallback !== this || !receiver.isScanGenerationActive(scanGeneration)) return
                receiver.logScanCallbackEntry("legacy", device, rssi)
                device?.let {
                    val candidate = HeartRateBleAdvertisementMatcher.isHeartRateCandidate(it, scanRecord = scanRecord)
                    receiver.logScanCandidate("legacy", it, rssi, manufacturerData = scanRecord, isCandidate = candidate)
                    if (candidate) {
                        receiver.onDeviceFound(it, rssi, scanGeneration)
                    }
                }
            }
        }
        // This is set before startLeScan so that results arriving right away pass the identity
        // check in onLeScan.
        activeCallback = callback
        val started = adapter.startLeScan(callback)
        if (started) {
            Log.i("BleHeartRateReceiver", "event=legacy_scan_started accepted=true")
        } else {
            Log.w("BleHeartRateReceiver", "event=legacy_scan_started accepted=false")
        }
        if (!started) {
            receiver.setScanError(
                scanGeneration,
                HeartRateError(
                    HeartRateErrorCode.SCAN_FAILED,
                    "Legacy BLE scan returned false"
                )
            )
        }
    }

    @Suppress("DEPRECATION")
    override fun stopScan(adapter: BluetoothAdapter) {
        // Returns early when no scan is active, so a repeated stopScan does nothing.
        val callback = activeCallback ?: return
        activeCallback = null
        adapter.stopLeScan(callback)
    }
}
