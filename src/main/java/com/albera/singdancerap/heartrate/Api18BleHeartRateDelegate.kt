/*
 * Runs a Bluetooth LE heart-rate session and reports connection states, errors and parsed values
 * to the receiver. Scanning goes through a scan controller chosen by BleScanControllerFactory.
 * Connecting, service discovery and notification set-up all go through the one BluetoothGatt kept
 * in bluetoothGatt. connectDevice opens the link and starts a 10-second timeout. gattCallback then
 * goes from onConnectionStateChange to discoverServices, and onServicesDiscovered turns on
 * notifications so that onCharacteristicChanged can deliver measurements. A failure anywhere in
 * that chain reports an error and calls disconnect, which closes the link and clears
 * bluetoothGatt.
 */
package com.albera.singdancerap.heartrate

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
@Suppress("DEPRECATION")
private class Api18BleHeartRateDelegate(
    private val context: Context,
    private val receiver: BleHeartRateReceiver,
    scanWorkerHandler: Handler
) : BleHeartRateDelegate {

    /**
     * Main.immediate runs the timeout job on the main thread, and SupervisorJob stops one failed
     * child from cancelling the scope's other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Uses the BluetoothManager's adapter and falls back to the default adapter. When this is
     * null, startScan reports BLUETOOTH_UNAVAILABLE and stopScan does nothing.
     */
    private val bluetoothAdapter: BluetoothAdapter? = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        ?: BluetoothAdapter.getDefaultAdapter()
    private val scanController = BleScanControllerFactory.create(receiver, scanWorkerHandler)

    /**
     * Only one GATT link is held at a time: connectDevice closes any previous one before opening a
     * new one, and disconnect sets this back to null.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * The pending connect timeout. It is cancelled when the link reports connected or
     * disconnected, and when disconnect or a new connectDevice runs.
     */
    private var connectTimeoutJob: Job? = null
    /**
     * Stored by connectDevice before connecting, so reconnectLastDevice can retry this device even
     * after a failed attempt.
     */
    private var lastDevice: BluetoothDevice? = null

    /**
     * Returns true once the scan controller accepts the request. A missing adapter, a disabled
     * adapter or a SecurityException returns false, after the error is reported together with the
     * given timeout.
     */
    override fun startScan(timeoutMillis: Long): Boolean {
        val adapter = bluetoothAdapter
        if (adapter == null) {
            receiver.setScanError(
                timeoutMillis,
                HeartRateError(HeartRateErrorCode.BLUETOOTH_UNAVAILABLE, "Bluetooth is unavailable")
            )
            return false
        }
        if (!adapter.isEnabled) {
            receiver.setScanError(
                timeoutMillis,
                HeartRateError(HeartRateErrorCode.BLUETOOTH_DISABLED, "Bluetooth is disabled")
            )
            return false
        }
        return try {
            scanController.startScan(adapter, timeoutMillis)
            true
        } catch (e: SecurityException) {
            receiver.setScanError(
                timeoutMillis,
                HeartRateError(HeartRateErrorCode.PERMISSION_DENIED, "BLE scan permission denied", e)
            )
            Log.e(TAG, "BLE scan permission denied", e)
            false
        }
    }

    /**
     * Does nothing when there is no adapter. A SecurityException is reported to the receiver as a
     * scan error instead of being thrown.
     */
    override fun stopScan(timeoutMillis: Long) {
        val adapter = bluetoothAdapter ?: return
        try {
            scanController.stopScan(adapter)
            Log.d(TAG, "BLE scan stopped")
        } catch (e: SecurityException) {
            receiver.setScanError(
                timeoutMillis,
                HeartRateError(HeartRateErrorCode.PERMISSION_DENIED, "BLE stop scan permission denied", e)
            )
            Log.e(TAG, "BLE stop scan permission denied", e)
        }
    }

    override fun connectDevice(device: BluetoothDevice) {
        lastDevice = device
        // Cancelling here first stops an older timeout from firing during this new attempt.
        connectTimeoutJob?.cancel()
        receiver.setConnectionState(BleHeartRateReceiver.ConnectionState.CONNECTING)
        try {
            // Closes the previous GATT client before its reference is replaced, so that client is
            // not left open and unreachable.
            bluetoothGatt?.close()
            // autoConnect false requests a direct connection, and the timeout below limits how
            // long that attempt can take.
            bluetoothGatt = device.connectGatt(context, false, gattCallback)
            // After 10000 ms, the attempt is reported as CONNECT_TIMEOUT and torn down if the
            // receiver still shows CONNECTING. Any later state leaves the connection alone.
            connectTimeoutJob = scope.launch {
                delay(CONNECT_TIMEOUT_MS)
                if (receiver.connectionState.value == BleHeartRateReceiver.ConnectionState.CONNECTING) {
                    receiver.setError(
                        HeartRateError(HeartRateErrorCode.CONNECT_TIMEOUT, "BLE connect timeout")
                    )
                    disconnect()
                }
            }
            Log.d(TAG, "Connecting device: ${device.address}")
        } catch (e: SecurityException) {
            receiver.setError(
                HeartRateError(HeartRateErrorCode.PERMISSION_DENIED, "BLE connect permission denied", e)
            )
            // Resets the state so the receiver is not left showing CONNECTING after a failed
            // start.
            receiver.setConnectionState(BleHeartRateReceiver.ConnectionState.DISCONNECTED)
            Log.e(TAG, "BLE connect permission denied", e)
        }
    }

    /**
     * Also works when no link exists: the null-safe calls skip the GATT, and the receiver still
     * goes through DISCONNECTING to DISCONNECTED.
     */
    override fun disconnect() {
        connectTimeoutJob?.cancel()
        connectTimeoutJob = null
        try {
            receiver.setConnectionState(BleHeartRateReceiver.ConnectionState.DISCONNECTING)
            bluetoothGatt?.disconnect()
            bluetoothGatt?.close()
            bluetoothGatt = null
            receiver.setConnectionState(BleHeartRateReceiver.ConnectionState.DISCONNECTED)
            Log.d(TAG, "BLE disconnected")
        } catch (e: SecurityException) {
            receiver.setError(
                HeartRateError(HeartRateErrorCode.PERMISSION_DENIED, "BLE disconnect permission denied", e)
            )
            Log.e(TAG, "BLE disconnect permission denied", e)
        }
    }

    /**
     * With no remembered device, it reports CONNECT_FAILED and stops. Otherwise it tears down the
     * current link and then connects to the same device again.
     */
    override fun reconnectLastDevice() {
        val device = lastDevice
        if (device == null) {
            receiver.setError(
                HeartRateError(HeartRateErrorCode.CONNECT_FAILED, "No previous BLE device to reconnect")
            )
            return
        }
        disconnect()
        connectDevice(device)
    }

    /**
     * Shared by every connectGatt call, and it reads and changes the same fields as the public
     * methods.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // Either outcome ends the wait, so the connect timeout must not fire after
                    // this.
                    connectTimeoutJob?.cancel()
                    // A connected state that arrives with a non-success status is treated as a
                    // failed connection.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        failConnection("GATT connect status: $status")
                        return
                    }
                    receiver.setConnectionState(BleHeartRateReceiver.ConnectionState.CONNECTED)
                    // Discovery starts only after CONNECTED has been reported, and its result
                    // comes back in onServicesDiscovered.
                    gatt?.discoverServices()
                    Log.d(TAG, "Connected to GATT server")
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    connectTimeoutJob?.cancel()
                    receiver.setConnectionState(BleHeartRateReceiver.ConnectionState.DISCONNECTED)
                    // A success status counts as an orderly disconnect. Any other status is also
                    // reported as CONNECT_FAILED.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        receiver.setError(
                            HeartRateError(
                                HeartRateErrorCode.CONNECT_FAILED,
                                "BLE disconnected with status: $status"
                            )
                        )
                    }
                    Log.d(TAG, "Disconnected from GATT server")
                }
            }
        }

        // Checks the service, the characteristic, the notification call, the descriptor and the
        // descriptor write, in that order. Each failure reports its own error code and
        // disconnects, so set-up stops at the first failed step.
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS || gatt == null) {
                failConnection("Service discovery failed: $status")
                return
            }

            val heartRateService = gatt.getService(BleHeartRateReceiver.HEART_RATE_SERVICE_UUID)
            if (heartRateService == null) {
                receiver.setError(
                    HeartRateError(HeartRateErrorCode.SERVICE_NOT_FOUND, "Heart Rate service not found")
                )
                disconnect()
                return
            }

            val measurementCharacteristic =
                heartRateService.getCharacteristic(BleHeartRateReceiver.HEART_RATE_MEASUREMENT_UUID)
            if (measurementCharacteristic == null) {
                receiver.setError(
                    HeartRateError(
                        HeartRateErrorCode.CHARACTERISTIC_NOT_FOUND,
                        "Heart Rate Measurement characteristic not found"
                    )
                )
                disconnect()
                return
            }

            // Turns on local delivery of changes. The remote device only starts sending them after
            // the descriptor write below.
            if (!gatt.setCharacteristicNotification(measurementCharacteristic, true)) {
                receiver.setError(
                    HeartRateError(
                        HeartRateErrorCode.NOTIFICATION_ENABLE_FAILED,
                        "setCharacteristicNotification returned false"
                    )
                )
                disconnect()
                return
            }

            val descriptor = measurementCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID)
            if (descriptor == null) {
                receiver.setError(
                    HeartRateError(
                        HeartRateErrorCode.DESCRIPTOR_NOT_FOUND,
                        "Client Characteristic Configuration descriptor not found"
                    )
                )
                disconnect()
                return
            }

            // Writes the enable-notification value into the Client Characteristic Configuration
            // descriptor. A false return means the write was not started.
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            val descriptorWritten = gatt.writeDescriptor(descriptor)
            if (!descriptorWritten) {
                receiver.setError(
                    HeartRateError(
                        HeartRateErrorCode.NOTIFICATION_ENABLE_FAILED,
                        "writeDescriptor returned false"
                    )
                )
                disconnect()
                return
            }
            Log.d(TAG, "Heart rate notification enabled")
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            // Ignores changes from any characteristic other than Heart Rate Measurement.
            if (characteristic == null || characteristic.uuid != BleHeartRateReceiver.HEART_RATE_MEASUREMENT_UUID) return
            // Uses the deprecated value getter, which the class-level suppression allows.
            val value = BleHeartRateParser.INSTANCE.parse(characteristic.value)
            receiver.onHeartRateValue(value)
        }
    }

    /**
     * Reports CONNECT_FAILED and sets DISCONNECTED. disconnect then closes the link, so the
     * receiver sees DISCONNECTING and DISCONNECTED once more.
     */
    private fun failConnection(message: String) {
        receiver.setError(HeartRateError(HeartRateErrorCode.CONNECT_FAILED, message))
        receiver.setConnectionState(BleHeartRateReceiver.ConnectionState.DISCONNECTED)
        disconnect()
    }

    companion object {
        private const val TAG = "BleHeartRateReceiver"
        /**
         * A connect attempt that is still CONNECTING after this many milliseconds is abandoned.
         */
        private const val CONNECT_TIMEOUT_MS = 10_000L
        /**
         * The standard Bluetooth Client Characteristic Configuration descriptor UUID.
         */
        private val CLIENT_CHARACTERISTIC_CONFIG_UUID: UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
