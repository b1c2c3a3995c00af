/*
 * Holds only a private log tag string and no methods.
 */
package com.albera.singdancerap.heartrate;

public final class BleHeartRateReceiverKt {
    private static final String BLE_HEART_RATE_LOG_TAG = "BleHeartRateReceiver";
}
