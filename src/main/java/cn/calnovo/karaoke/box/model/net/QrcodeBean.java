package cn.calnovo.karaoke.box.model.net;

/**
 * A QR to show: qrcode (login) or musicwxCode (song ordering), with its background and position.
 */
public class QrcodeBean {
    public String uuid;
    public String qrcode;
    public String musicwxCode;
    public String payBgimg;
    public String x;
    public String y;
    public String w;
    public String h;
}
