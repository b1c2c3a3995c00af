/*
 * Nine transport states, from idle through receiving to disconnected or error.
 */
package com.albera.singdancerap.heartrate;

public enum HeartRateTransportState {
    IDLE,
    SCANNING,
    CONNECTING,
    CONNECTED,
    LISTENING,
    RECEIVING,
    RECONNECTING,
    DISCONNECTED,
    ERROR
}
