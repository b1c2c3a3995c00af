/*
 * Heart-rate failures across Bluetooth setup, scanning, connecting, service and descriptor lookup,
 * notifications, UDP and invalid values.
 */
package cn.calnovo.karaoke.box.singdancerap;

public enum HeartRateErrorCode {
    BLUETOOTH_UNAVAILABLE,
    BLUETOOTH_DISABLED,
    PERMISSION_DENIED,
    SCAN_FAILED,
    SCAN_TIMEOUT,
    CONNECT_TIMEOUT,
    CONNECT_FAILED,
    SERVICE_NOT_FOUND,
    CHARACTERISTIC_NOT_FOUND,
    DESCRIPTOR_NOT_FOUND,
    NOTIFICATION_ENABLE_FAILED,
    UDP_START_FAILED,
    UDP_TIMEOUT,
    INVALID_HEART_RATE
}
