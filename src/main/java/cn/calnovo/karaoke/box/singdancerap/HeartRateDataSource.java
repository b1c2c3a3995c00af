/*
 * Names the three channels a heart-rate value can arrive over.
 */
package cn.calnovo.karaoke.box.singdancerap;

public enum HeartRateDataSource {
    BLE,
    UDP,
    MINI_PROGRAM
}
