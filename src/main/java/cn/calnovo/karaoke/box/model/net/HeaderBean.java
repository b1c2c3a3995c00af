/*
 * Builds the header values sent with requests: create() fills a new HeaderBean from the DeviceInfo
 * and UserInfoManager singletons. It RSA-encrypts identifying values with RsaUtils and the key
 * from getRsaKey, and copies versions, channel, language and model as plain text. The timestamp is
 * taken when create() runs, so a bean that is kept and reused carries the time it was built.
 */
package cn.calnovo.karaoke.box.model.net;

import cn.calnovo.karaoke.box.utils.DeviceInfo;
import cn.calnovo.karaoke.box.utils.UserInfoManager;

import com.calnovo.ndk.CalnovoEncrypt;
import com.calnovo.sdk.util.RsaUtils;

public class HeaderBean {
    public String terminalType;

    /**
     *APPID基于私钥的RSA加密字符串
     */
    public String appId;

    /**
     *设备ID基于私钥的RSA加密字符串
     */
    public String deviceId;

    /**
     *设备MAC地址基于私钥的RSA加密字符串
     */
    public String mac;

    public String appVersion;

    public String version;

    /**
     * 渠道号
     */
    public String channel;

    public String SN;

    public String TID;

    public String wifimac;

    /**
     * 请求随机数
     */
    public String random;
    /**
     * 请求时间戳
     */
    public String timeStamp;
    /**
     * 语言
     */
    public String language;
    /**
     * 设备型号
     */
    public String model;

    /**
     * 用户标识
     */
    public String userUuid;

    public static HeaderBean create() {
        HeaderBean bean = new HeaderBean();
        bean.terminalType = "app";

        //基于私钥加密的appId
        bean.appId = RsaUtils.encrypt(CalnovoEncrypt.getAppIdKey(), CalnovoEncrypt.getRsaKey());
        //基于私钥加密的device
        bean.deviceId = RsaUtils.encrypt(DeviceInfo.getInstance().getDeviceId(), CalnovoEncrypt.getRsaKey());
        //加密的mac
        bean.mac = RsaUtils.encrypt(DeviceInfo.getInstance().getMac(), CalnovoEncrypt.getRsaKey());
        //APP版本
        bean.appVersion = DeviceInfo.getInstance().getAppVersion();
        //系统版本
        bean.version = DeviceInfo.getInstance().getVersion();
        //渠道号
        bean.channel = DeviceInfo.getInstance().getChannel();
        //SN
        bean.SN = RsaUtils.encrypt(DeviceInfo.getInstance().getSn(), CalnovoEncrypt.getRsaKey());
        // TID, wifimac and random use the same RsaUtils.encrypt call and key as appId, deviceId,
        // mac and SN, while appVersion, version and channel above stay plain.
        bean.TID = RsaUtils.encrypt(DeviceInfo.getInstance().getTid(), CalnovoEncrypt.getRsaKey());
        bean.wifimac = RsaUtils.encrypt(DeviceInfo.getInstance().getWifiMac(), CalnovoEncrypt.getRsaKey());
        bean.random = RsaUtils.encrypt(DeviceInfo.getInstance().getRandom(), CalnovoEncrypt.getRsaKey());

        // Milliseconds since the Unix epoch, as a decimal string.
        bean.timeStamp = String.valueOf(System.currentTimeMillis());
        bean.language = DeviceInfo.getInstance().getLanguage();
        bean.model = DeviceInfo.getInstance().getDeviceModel();

        // When getUser() returns null the field is the empty string rather than null; otherwise
        // getUser() is called a second time to read uuid.
        bean.userUuid = UserInfoManager.getInstance().getUser() == null ? "" : UserInfoManager.getInstance().getUser().uuid;
        return bean;
    }
}
