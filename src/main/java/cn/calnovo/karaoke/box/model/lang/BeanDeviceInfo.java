package cn.calnovo.karaoke.box.model.lang;

/**
 * Identity of this device and app, as sent in the request headers.
 */
public class BeanDeviceInfo {
    public String deviceId;
    public String sn;
    public String tid;
    public String mac;
    public String wifimac;
    public String random;
    public String channel;
    public String appVersion;
    public String appVersionCode;
    public String romVersion;
    public String version;
    public String language;
    public String deviceModel;
}
