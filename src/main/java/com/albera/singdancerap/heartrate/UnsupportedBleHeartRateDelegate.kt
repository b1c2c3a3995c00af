/*
 * Implements BleHeartRateDelegate where BLE is not available. Scan and connect requests report a
 * BLUETOOTH_UNAVAILABLE error to the receiver, and disconnect only marks the receiver
 * DISCONNECTED.
 */
package com.albera.singdancerap.heartrate

import android.bluetooth.BluetoothDevice

/**
 * 低版本（API 18 以下）兜底代理。
 * 仅用于在运行时返回明确不支持提示。
 */
internal class UnsupportedBleHeartRateDelegate(
    private val receiver: BleHeartRateReceiver
) : BleHeartRateDelegate {

    private fun unsupportedError(): HeartRateError {
        return HeartRateError(
            code = HeartRateErrorCode.BLUETOOTH_UNAVAILABLE,
            message = "BLE heart rate requires Android 4.3(API 18) or above"
        )
    }

    override fun startScan(timeoutMs: Long): Boolean {
        receiver.setScanError(timeoutMs, unsupportedError())
        // false tells the caller that no scan started. The error is reported with the timeout that
        // was passed in.
        return false
    }

    /**
     * No scan is ever started, so there is nothing to stop.
     */
    override fun stopScan(timeoutMs: Long) {
        // no-op
    }

    override fun connectDevice(device: BluetoothDevice) {
        receiver.setError(unsupportedError())
    }

    override fun disconnect() {
        receiver.setConnectionState(BleHeartRateReceiver.ConnectionState.DISCONNECTED)
    }

    override fun reconnectLastDevice() {
        receiver.setError(unsupportedError())
    }
}
