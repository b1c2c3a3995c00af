package cn.calnovo.karaoke.box.view.filllayer;

/**
 * The built-in placeholders of {@link UniformFillLayer}: no network, no data, no data with a QR code.
 */
public enum LayerType {
    NO_NET,
    NO_DATA,
    NO_DATA_QR
}
