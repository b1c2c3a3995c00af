/*
 * SDK phases from idle through scanning and linking to loss or failure.
 */
package cn.calnovo.karaoke.box.singdancerap;

public enum HeartRateSdkState {
    IDLE,
    SCANNING,
    CONNECTING,
    LINKED,
    LOST,
    RECONNECTING,
    FAILED
}
