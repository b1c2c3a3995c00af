/*
 * Finds a Bluetooth LE heart-rate sensor, connects to it and forwards everything to one
 * BleCallback. startScan filters for the Heart Rate service and reports each advertiser to
 * onSample as a HeartRateDevice. connect opens GATT; gattCallback then discovers services, enables
 * notifications on the measurement characteristic through its configuration descriptor, and passes
 * each value through HeartRateParser.parseBpm to onBpm. Every failure, from missing Bluetooth to a
 * denied permission or a missing service, goes to onDeviceFound as a HeartRateError. The current
 * bluetoothGatt, the last device, and the scan and connect timeouts on the main looper are shared
 * by these steps.
 */
package cn.calnovo.karaoke.box.singdancerap

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import androidx.annotation.Keep
import java.util.UUID

/**
 * BLE Heart Rate Measurement observer. Bluetooth calls that need permissions catch SecurityException.
 */
@Keep
class BleHeartRateReceiver(
    context: Context,
    private val listener: HeartRateBleClient.BleCallback,
) : HeartRateBleClient {
    private val appContext = context.applicationContext
    /**
     * Timeouts are posted here, so they run on the main thread whichever thread started the scan
     * or connection.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val bluetoothAdapter =
        (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    /**
     * Read on each use, since the adapter gives no LE scanner while Bluetooth is off.
     */
    private val scanner: BluetoothLeScanner?
        get() = bluetoothAdapter?.bluetoothLeScanner

    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Kept after disconnect so reconnectLastDevice can reuse it.
     */
    private var lastDevice: BluetoothDevice? = null

    /**
     * Scan results do not remove this runnable, so SCAN_TIMEOUT is reported whenever a scan runs
     * its full time, even after devices were seen; only stopScan cancels it.
     */
    private val scanTimeoutRunnable = Runnable {
        stopScan()
        listener.onDeviceFound(
            HeartRateError(
                HeartRateErrorCode.SCAN_TIMEOUT,
                "No heart rate device found within scan timeout",
            ),
        )
    }

    /**
     * Either connection-state callback cancels this runnable. If neither arrives within
     * CONNECT_TIMEOUT_MS, the error is reported before disconnect tears the GATT down.
     */
    private val connectTimeoutRunnable = Runnable {
        listener.onDeviceFound(HeartRateError(HeartRateErrorCode.CONNECT_TIMEOUT, "BLE connect timeout"))
        disconnect()
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanFailed(errorCode: Int) {
            listener.onDeviceFound(HeartRateError(HeartRateErrorCode.SCAN_FAILED, "BLE scan failed: $errorCode"))
        }

        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            // Results without a device are dropped; the same device may be reported repeatedly
            // during one scan, each time with its latest rssi.
            val device = result?.device ?: return
            // Reading the name can throw SecurityException without the connect permission, so both
            // that and a missing name fall back to "Unknown Device". The MAC address serves as
            // both id and address.
            listener.onSample(
                HeartRateDevice(
                    id = device.address.orEmpty(),
                    name = try { device.name ?: "Unknown Device" } catch (e: SecurityException) { "Unknown Device" },
                    address = device.address.orEmpty(),
                    rssi = result.rssi,
                    source = HeartRateDataSource.BLE,
                ),
            )
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    mainHandler.removeCallbacks(connectTimeoutRunnable)
                    // A connected state with a failed status is treated as a failed connection and
                    // never reported as CONNECTED.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        failConnection("GATT connect status: $status")
                        return
                    }
                    listener.onConnectionStateChanged(HeartRateBleClient.ConnectionState.CONNECTED)
                    // Setup continues in onServicesDiscovered.
                    gatt?.discoverServices()
                }

                BluetoothProfile.STATE_DISCONNECTED -> {
                    mainHandler.removeCallbacks(connectTimeoutRunnable)
                    listener.onConnectionStateChanged(HeartRateBleClient.ConnectionState.DISCONNECTED)
                    // A normal disconnect only reports DISCONNECTED; any other status also sends
                    // CONNECT_FAILED.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        listener.onDeviceFound(
                            HeartRateError(
                                HeartRateErrorCode.CONNECT_FAILED,
                                "BLE disconnected with status: $status",
                            ),
                        )
                    }
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            // Each step below must succeed before the next: find the service, find the measurement
            // characteristic, enable local notification, then write the descriptor. Any failure
            // reports its own error code and disconnects.
            if (status != BluetoothGatt.GATT_SUCCESS || gatt == null) {
                failConnection("Service discovery failed: $status")
                return
            }

            val service = gatt.getService(HEART_RATE_SERVICE_UUID)
            if (service == null) {
                listener.onDeviceFound(
                    HeartRateError(HeartRateErrorCode.SERVICE_NOT_FOUND, "Heart Rate service not found"),
                )
                disconnect()
                return
            }

            val characteristic = service.getCharacteristic(HEART_RATE_MEASUREMENT_UUID)
            if (characteristic == null) {
                listener.onDeviceFound(
                    HeartRateError(
                        HeartRateErrorCode.CHARACTERISTIC_NOT_FOUND,
                        "Heart Rate Measurement characteristic not found",
                    ),
                )
                disconnect()
                return
            }

            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                listener.onDeviceFound(
                    HeartRateError(HeartRateErrorCode.NOTIFICATION_ENABLE_FAILED, "setCharacteristicNotification returned false"),
                )
                disconnect()
                return
            }

            val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID)
            if (descriptor == null) {
                listener.onDeviceFound(
                    HeartRateError(HeartRateErrorCode.DESCRIPTOR_NOT_FOUND, "Client Characteristic Configuration descriptor not found"),
                )
                disconnect()
                return
            }

            // Enabling notification locally is not enough; the sensor sends measurements only once
            // its Client Characteristic Configuration descriptor holds the enable value.
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            if (!gatt.writeDescriptor(descriptor)) {
                listener.onDeviceFound(
                    HeartRateError(HeartRateErrorCode.NOTIFICATION_ENABLE_FAILED, "writeDescriptor returned false"),
                )
                disconnect()
            }
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
        ) {
            // Also returns on a null characteristic, since its uuid is then null. This older
            // two-argument callback reads the bytes from the characteristic itself.
            if (characteristic?.uuid != HEART_RATE_MEASUREMENT_UUID) return
            listener.onBpm(HeartRateParser.parseBpm(characteristic.value))
        }
    }

    @SuppressLint("MissingPermission")
    override fun startScan(timeoutMs: Long) {
        if (bluetoothAdapter == null) {
            listener.onDeviceFound(HeartRateError(HeartRateErrorCode.BLUETOOTH_UNAVAILABLE, "Bluetooth is unavailable"))
            return
        }
        if (bluetoothAdapter?.isEnabled != true) {
            listener.onDeviceFound(HeartRateError(HeartRateErrorCode.BLUETOOTH_DISABLED, "Bluetooth is disabled"))
            return
        }

        // Stopping first unregisters any earlier scan on the same callback and cancels its
        // timeout, so only one timeout is pending.
        stopScan()

        val serviceFilter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(HEART_RATE_SERVICE_UUID))
            .build()
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        try {
            // When the scanner is null the scan is skipped, but the timeout is still posted, so
            // SCAN_TIMEOUT follows after timeoutMs.
            scanner?.startScan(listOf(serviceFilter), scanSettings, scanCallback)
            mainHandler.postDelayed(scanTimeoutRunnable, timeoutMs)
        } catch (e: SecurityException) {
            listener.onDeviceFound(
                HeartRateError(HeartRateErrorCode.PERMISSION_DENIED, "BLE scan permission denied", e),
            )
        }
    }

    @SuppressLint("MissingPermission")
    override fun stopScan() {
        mainHandler.removeCallbacks(scanTimeoutRunnable)
        try {
            scanner?.stopScan(scanCallback)
        } catch (e: SecurityException) {
            listener.onDeviceFound(
                HeartRateError(HeartRateErrorCode.PERMISSION_DENIED, "BLE stop scan permission denied", e),
            )
        }
    }

    @SuppressLint("MissingPermission")
    override fun connect(device: BluetoothDevice) {
        // Recorded before trying, so a failed connection can still be retried by
        // reconnectLastDevice.
        lastDevice = device
        listener.onConnectionStateChanged(HeartRateBleClient.ConnectionState.CONNECTING)
        try {
            // Any earlier GATT is closed first, so only one connection is held.
            bluetoothGatt?.close()
            bluetoothGatt = device.connectGatt(appContext, false, gattCallback)
            // Removing first keeps a single pending timeout when connect is called again,
            // restarting the full CONNECT_TIMEOUT_MS.
            mainHandler.removeCallbacks(connectTimeoutRunnable)
            mainHandler.postDelayed(connectTimeoutRunnable, CONNECT_TIMEOUT_MS)
        } catch (e: SecurityException) {
            listener.onDeviceFound(
                HeartRateError(HeartRateErrorCode.PERMISSION_DENIED, "BLE connect permission denied", e),
            )
            listener.onConnectionStateChanged(HeartRateBleClient.ConnectionState.DISCONNECTED)
        }
    }

    @SuppressLint("MissingPermission")
    override fun connect(address: String): Boolean {
        // getRemoteDevice throws IllegalArgumentException for a malformed address such as "AA:BB";
        // that and a missing adapter both return false. True means a connection was started, not
        // that it succeeded.
        val device = try {
            bluetoothAdapter?.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            null
        }
        if (device == null) {
            listener.onDeviceFound(HeartRateError(HeartRateErrorCode.CONNECT_FAILED, "Invalid BLE device address"))
            return false
        }
        connect(device)
        return true
    }

    @SuppressLint("MissingPermission")
    override fun disconnect() {
        mainHandler.removeCallbacks(connectTimeoutRunnable)
        try {
            // States are reported directly here, even when no GATT is open, so listeners see
            // DISCONNECTING then DISCONNECTED on every call.
            listener.onConnectionStateChanged(HeartRateBleClient.ConnectionState.DISCONNECTING)
            bluetoothGatt?.disconnect()
            bluetoothGatt?.close()
            bluetoothGatt = null
            listener.onConnectionStateChanged(HeartRateBleClient.ConnectionState.DISCONNECTED)
        } catch (e: SecurityException) {
            listener.onDeviceFound(
                HeartRateError(HeartRateErrorCode.PERMISSION_DENIED, "BLE disconnect permission denied", e),
            )
        }
    }

    /** Disconnect the current connection and connect the last BLE device again. */
    override fun reconnectLastDevice() {
        val device = lastDevice
        if (device == null) {
            listener.onDeviceFound(HeartRateError(HeartRateErrorCode.CONNECT_FAILED, "No previous BLE device to reconnect"))
            return
        }
        // disconnect clears the current GATT first; connect then opens a new one to the same
        // device.
        disconnect()
        connect(device)
    }

    override fun release() {
        stopScan()
        disconnect()
        mainHandler.removeCallbacks(scanTimeoutRunnable)
        mainHandler.removeCallbacks(connectTimeoutRunnable)
    }

    /**
     * Listeners see CONNECT_FAILED and DISCONNECTED, then disconnect reports DISCONNECTING and
     * DISCONNECTED again while closing the GATT.
     */
    private fun failConnection(reason: String) {
        listener.onDeviceFound(HeartRateError(HeartRateErrorCode.CONNECT_FAILED, reason))
        listener.onConnectionStateChanged(HeartRateBleClient.ConnectionState.DISCONNECTED)
        disconnect()
    }

    companion object {
        /**
         * A default for callers of startScan; within this class only the connect timeout is used.
         */
        const val DEFAULT_SCAN_TIMEOUT_MS = 10_000L
        const val CONNECT_TIMEOUT_MS = 10_000L

        /**
         * These are the standard Heart Rate service (0x180D) and Heart Rate Measurement
         * characteristic (0x2A37), written in the Bluetooth base UUID.
         */
        val HEART_RATE_SERVICE_UUID: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val HEART_RATE_MEASUREMENT_UUID: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")

        /**
         * This is the standard Client Characteristic Configuration descriptor (0x2902), which
         * switches notifications on.
         */
        private val CLIENT_CHARACTERISTIC_CONFIG_UUID: UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
