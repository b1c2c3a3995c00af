/*
 * Describes where a pay QR sits on a full-screen background: two URLs, two Coordinate rectangles,
 * showTime and the goPayPage switch, all filled through setters. BgimgCoordinateBean and
 * QrcodeCoordinateBean add nothing to Coordinate. They exist only to give the two rectangles
 * distinct types.
 */
package cn.calnovo.karaoke.box.model.net;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Background and QR position of the full-screen pay QR. showTime: -1 always, 0 never, else
 * seconds; goPayPage opens the payment page instead of showing a QR.
 */
public class FullScreenQrBgBean {
    private String bgimgUrl;
    private String qrCodeUrl;
    private BgimgCoordinateBean bgimgCoordinate;
    private QrcodeCoordinateBean qrcodeCoordinate;
    private long showTime;
    private boolean goPayPage;

    public String getBgimgUrl() {
        return bgimgUrl;
    }

    public void setBgimgUrl(String bgimgUrl) {
        this.bgimgUrl = bgimgUrl;
    }

    /**
     * The accessors are named QRCodeUrl, but the JSON key must stay qrCodeUrl. The JSONField
     * annotations pin that name so fastjson does not derive a different key from the method names.
     */
    @JSONField(name = "qrCodeUrl")
    public String getQRCodeUrl() {
        return qrCodeUrl;
    }

    @JSONField(name = "qrCodeUrl")
    public void setQRCodeUrl(String qrCodeUrl) {
        this.qrCodeUrl = qrCodeUrl;
    }

    public BgimgCoordinateBean getBgimgCoordinate() {
        return bgimgCoordinate;
    }

    public void setBgimgCoordinate(BgimgCoordinateBean bgimgCoordinate) {
        this.bgimgCoordinate = bgimgCoordinate;
    }

    public QrcodeCoordinateBean getQrcodeCoordinate() {
        return qrcodeCoordinate;
    }

    public void setQrcodeCoordinate(QrcodeCoordinateBean qrcodeCoordinate) {
        this.qrcodeCoordinate = qrcodeCoordinate;
    }

    public long getShowTime() {
        return showTime;
    }

    public void setShowTime(long showTime) {
        this.showTime = showTime;
    }

    /**
     * Uses the boolean is-getter form, so the property still maps to goPayPage.
     */
    public boolean isGoPayPage() {
        return goPayPage;
    }

    public void setGoPayPage(boolean goPayPage) {
        this.goPayPage = goPayPage;
    }

    public static class BgimgCoordinateBean extends Coordinate {
    }

    public static class QrcodeCoordinateBean extends Coordinate {
    }

    /**
     * A rectangle in design units.
     */
    public static class Coordinate {
        /**
         * No scaling happens here: x, y, w and h stay as given, and floats keep fractional
         * positions such as 12.5.
         */
        private float x;
        private float y;
        private float w;
        private float h;

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }

        public float getW() {
            return w;
        }

        public void setW(float w) {
            this.w = w;
        }

        public float getH() {
            return h;
        }

        public void setH(float h) {
            this.h = h;
        }
    }
}
