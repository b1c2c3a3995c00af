/*
 * Callbacks from an SDK: onDeviceFound carries a HeartRateError, onSamples a device list, plus
 * state and typed events.
 */
package cn.calnovo.karaoke.box.singdancerap;

import java.util.List;

public interface HeartRateSdkListener {
    void onDeviceFound(HeartRateError heartRateError);

    void onSamples(List<HeartRateDevice> list);

    void onSdkStateChanged(HeartRateSdkState heartRateSdkState);

    void onEvent(int eventType, HeartRateStats heartRateStats);
}
