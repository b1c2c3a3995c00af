/*
 * Outcomes of routing a mini-program heart-rate value, two of them tied to BLE.
 */
package cn.calnovo.karaoke.box.singdancerap;

public enum MiniProgramHeartRateRouteResult {
    ACCEPTED,
    ACCEPTED_AFTER_BLE_DISCONNECT,
    FILTERED_BY_BLE,
    REJECTED
}
