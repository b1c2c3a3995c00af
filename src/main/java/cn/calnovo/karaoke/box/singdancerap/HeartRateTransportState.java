/*
 * Transport phases from idle through listening and receiving to disconnection or error.
 */
package cn.calnovo.karaoke.box.singdancerap;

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
