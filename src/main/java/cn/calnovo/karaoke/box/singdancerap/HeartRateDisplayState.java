/*
 * Three display levels for heart rate, one meaning not connected.
 */
package cn.calnovo.karaoke.box.singdancerap;

public enum HeartRateDisplayState {
    UNCONNECTED,
    MEDIUM,
    HIGH
}
