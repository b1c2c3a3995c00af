package com.calnovo.epg.model;

/**
 * Child data of a "qrCode" tile; a "dynamic" code is asked from the host with its type and
 * strategy.
 */
public class EpgQrCode {
    public QrCodeBean qrCodeStyle;

    public static class QrCodeBean {
        public String qrCodeType;
        public QrCodeDynamicBean qrCodeDynamic;
    }

    public static class QrCodeDynamicBean {
        public String type;
        public int strategy;
    }
}
