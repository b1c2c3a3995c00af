package cn.calnovo.karaoke.box.dialog.recorder;

/**
 * The external mic a recording and the mic effects go through: the BLE mic or the USB dongle.
 */
public enum RecorderType {
    BLE,
    DONGLE
}
