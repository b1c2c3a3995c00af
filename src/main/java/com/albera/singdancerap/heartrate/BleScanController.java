/*
 * Package-private contract to start a timed scan on an adapter and stop it.
 */
package com.albera.singdancerap.heartrate;

import android.bluetooth.BluetoothAdapter;

interface BleScanController {
    void startScan(BluetoothAdapter adapter, long timeoutMillis);

    void stopScan(BluetoothAdapter adapter);
}
