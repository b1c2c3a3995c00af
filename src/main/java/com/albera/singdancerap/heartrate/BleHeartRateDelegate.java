/*
 * Package-private contract for a timed scan, connecting a device, reconnecting the last device and
 * disconnecting.
 */
package com.albera.singdancerap.heartrate;

import android.bluetooth.BluetoothDevice;

interface BleHeartRateDelegate {
    boolean startScan(long timeoutMillis);

    void stopScan(long timeoutMillis);

    void connectDevice(BluetoothDevice device);

    void reconnectLastDevice();

    void disconnect();
}
