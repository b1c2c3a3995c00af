/*
 * Seven lifecycle states: idle, scanning, connecting, linked, lost, reconnecting and failed.
 */
package com.albera.singdancerap.heartrate;

public enum HeartRateSdkState {
    IDLE,
    SCANNING,
    CONNECTING,
    LINKED,
    LOST,
    RECONNECTING,
    FAILED
}
