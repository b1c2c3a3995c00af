/*
 * Whether any heart-rate sample exists yet, and whether it is current.
 */
package cn.calnovo.karaoke.box.singdancerap;

public enum HeartRateDataState {
    NO_SAMPLE,
    FRESH,
    STALE
}
