/*
 * Collects the box's identity and version details into one static BeanDeviceInfo that every
 * instance shares and every getter reads. initialize fills it from manifest meta-data, overridable
 * read hooks, asset properties and the system. It then reconciles sn, tid, mac and random with a
 * hardware record kept twice: as JSON in preferences and as an encrypted backup file named
 * ".jmakebox." plus the channel in app storage. Non-empty stored values win over freshly read
 * ones, and the device id is the digest of "open" plus the final sn. initDeviceInfo refreshes the
 * language and starts USB listening, and saveSnAndTid later replaces sn and tid in both copies.
 */
package cn.calnovo.karaoke.box.utils.device;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.app.App;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.model.lang.BeanDeviceInfo;
import cn.calnovo.karaoke.box.model.lang.BeanHardInfo;
import cn.calnovo.karaoke.box.receiver.UsbReceiver;
import cn.calnovo.karaoke.box.utils.ConfigReader;
import cn.calnovo.karaoke.box.utils.DeviceInfo;
import cn.calnovo.karaoke.box.utils.LocaleManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnovo.ndk.CalnovoEncrypt;
import com.calnovo.sdk.util.CipherUtils;
import com.calnovo.sdk.util.DigestUtils;
import com.calnovo.sdk.util.StorageUtil2;
import com.calnovo.sdk.util.StringUtils;
import com.calnovo.sdk.util.SystemUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 设备信息获取
 */
public class DeviceInfoManager {

    /**
     * Read and written only through isUsbFlagSet and setUsbFlag; nothing else in this class
     * changes it.
     */
    private boolean flag = false;

    /**
     * Static, so the cached info is shared by all DeviceInfoManager instances; it is created on
     * the first getDeviceInfo call.
     */
    private static BeanDeviceInfo deviceInfo;
    private UsbReceiver usbReceiver;
    /**
     * Set through setConnected and forced back to false when the USB receiver is unregistered.
     */
    private boolean connected;

    public DeviceInfoManager() {

    }

    public boolean isUsbFlagSet() {
        return flag;
    }


    public boolean isConnected() {
        return connected;
    }

    public boolean isSimulated() {
        return false;
    }


    /**
     * Touches only language and the receiver, leaving the other fields to initialize; the receiver
     * is registered on the application context, the same context unregisterUsbReceiver uses.
     */
    public void initDeviceInfo(Context context) {
        BeanDeviceInfo deviceInfo = getDeviceInfo();
        deviceInfo.language = readLanguage();
        registerUsbReceiver(context.getApplicationContext());
    }

    public void setUsbFlag(boolean flag) {
        this.flag = flag;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }


    public void saveSnAndTid(Context context, String sn, String tid) {
        // Does nothing unless both values are non-empty and sn differs from the one DeviceInfo
        // reports. The static deviceInfo field is used directly, so initialize or getDeviceInfo
        // must have run first.
        if (!StringUtils.isEmpty(sn) && !StringUtils.isEmpty(tid)) {
            if (!DeviceInfo.getInstance().getSn().equals(sn)) {
                deviceInfo.sn = sn;
                deviceInfo.tid = tid;
                // deviceId must hold the prefixed sn before the next line, because getDeviceIdFor
                // digests the current deviceId. The stored id becomes the digest of "open" + sn.
                deviceInfo.deviceId = "open" + sn;
                deviceInfo.deviceId = getDeviceIdFor(context);
                // 将sn写到本地相应目录
                PreferenceStore preferenceStore = PreferenceStore.getInstance();
                // Looks for the record in preferences first and falls back to the encrypted backup
                // file for the current channel; a found record only gets sn and tid overwritten
                // and keeps its mac, random and channel.
                BeanHardInfo info = JSON.parseObject(preferenceStore.getString(Preference.DEVICE_HARD_INFO, ""), BeanHardInfo.class);
                if (info == null) {
                    File file = new File(StorageUtil2.getStorageDir(context), ".jmakebox." + deviceInfo.channel);
                    if (file.exists()) {
                        String fromFile = StorageUtil2.readFile(file.getAbsolutePath());

                        String json = CipherUtils.decrypt(fromFile, CalnovoEncrypt.getSharedKey());
                        if (StringUtils.isNotEmpty(json)) {
                            info = JSON.parseObject(json, BeanHardInfo.class);
                        }
                    }
                }
                if (info != null) {
                    info.sn = sn;
                    info.tid = tid;
                } else {
                    info = new BeanHardInfo();
                    // This is the same shared object, so the sn and tid set above go into the new
                    // record.
                    BeanDeviceInfo deviceInfo = getDeviceInfo();
                    info.mac = deviceInfo.mac;
                    info.random = deviceInfo.random;
                    info.sn = deviceInfo.sn;
                    info.tid = deviceInfo.tid;
                    info.channel = deviceInfo.channel;
                }

                // Both copies are rewritten, the file unconditionally, so preferences and backup
                // agree afterwards.
                PreferenceStore.getInstance().putString(Preference.DEVICE_HARD_INFO, JSON.toJSONString(info));
                StorageUtil2.writeFile(StorageUtil2.getStorageDir(context), ".jmakebox." + deviceInfo.channel, CipherUtils.encrypt(JSON.toJSONString(info), CalnovoEncrypt.getSharedKey()), false);
            }
        }
    }

    public void unregisterUsbReceiver(Context context) {
        // 取消对USB连接状态的监听注册
        try {
            // Failures, such as unregistering a receiver that was never registered, are only
            // logged. The finally block still clears connected and the receiver, so the next
            // registration builds a fresh UsbReceiver.
            context.getApplicationContext().unregisterReceiver(usbReceiver);
        } catch (Exception e) {
            Logger.d(e.toString());
        } finally {
            connected = false;
            usbReceiver = null;
        }
    }

    /*************** 提供所有的get方法 *****************/

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public String getAppVersion() {
        return getDeviceInfo().appVersion;
    }

    public String getAppVersionCode() {
        return getDeviceInfo().appVersionCode;
    }

    public String getChannel() {
        return getDeviceInfo().channel;
    }

    public String getDeviceId() {
        return getDeviceInfo().deviceId;
    }

    public BeanDeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = new BeanDeviceInfo();
        }
        return deviceInfo;
    }

    public String getDeviceModel() {
        return getDeviceInfo().deviceModel;
    }

    // 平台号
    public int getPlatformCode() {
        return 9;
    }

    public String getLanguage() {
        return getDeviceInfo().language;
    }

    public String getMac() {
        return getDeviceInfo().mac;
    }

    public String getModel() {
        // An asset property named MODEL overrides the system model. Otherwise Build.MODEL is
        // URL-encoded as UTF-8, so "Box Pro" becomes "Box+Pro". Every Java platform must support
        // UTF-8, so the catch only satisfies the checked exception.
        String deviceModel = ConfigReader.getInstance().readAssetProperty(App.getAppContext(), "MODEL");
        if (TextUtils.isEmpty(deviceModel)) {
            try {
                deviceModel = URLEncoder.encode(Build.MODEL, "utf-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return TextUtils.isEmpty(deviceModel) ? "" : deviceModel;
    }


    public String getFormattedMac() {

        // Uses the wired mac, or the wifi mac when that is empty, and expects bare hex digits. A
        // colon goes after every second character except the last: "001A2B3C4D5E" becomes
        // "00:1A:2B:3C:4D:5E", and "ABC" becomes "AB:C". When both macs are empty the result is an
        // empty string.
        String mac = getDeviceInfo().mac;
        if (StringUtils.isEmpty(mac)) {
            mac = getDeviceInfo().wifimac;
        }
        StringBuffer stringBuffer = new StringBuffer();
        if (StringUtils.isNotEmpty(mac)) {
            for (int i = 0; i < mac.length(); i++) {
                stringBuffer.append(mac.charAt(i));
                if ((i + 1) % 2 == 0 && i != mac.length() - 1) {
                    stringBuffer.append(":");
                }
            }
        }
        return stringBuffer.toString();
    }

    public String getVersion() {
        return getDeviceInfo().version;
    }

    public String getRandom() {
        return getDeviceInfo().random;
    }

    public String getRomVersion() {
        return getDeviceInfo().romVersion;
    }

    public String getSn() {
        return getDeviceInfo().sn;
    }

    public String getTid() {
        return getDeviceInfo().tid;
    }

    public String getWifiMac() {
        return getDeviceInfo().wifimac;
    }

    public String getDeviceIdFor(Context context) {
        // Returns "" while sn is empty; otherwise it digests whatever deviceId holds now. Callers
        // must therefore set deviceId to its raw form first, and calling it again on an id that is
        // already digested digests it twice.
        if (StringUtils.isEmpty(getDeviceInfo().sn)) {
            return "";
        }
        return DigestUtils.digest(getDeviceInfo().deviceId);
    }

    /**
     * 初始化设备信息
     */
    protected void initialize(Context context) {
        // Order matters: the channel must be known before the backup file name is built, mac and
        // random before the stored record can override them, and sn before deviceId is derived.
        deviceInfo = getDeviceInfo();

        // This launcher channel is not stored on deviceInfo. It only feeds pickSerial and the test
        // below that decides whether a longer, newly read sn replaces the stored one.
        String channel = readChannelFromLauncher();

        deviceInfo.channel = readUmengChannel(context);

        deviceInfo.tid = readTid();

        deviceInfo.mac = readMac(context);

        deviceInfo.wifimac = readWifiMac(context);

        // Falls back to the wifi mac, so the record and getMac get a value whenever either source
        // gives one.
        if (StringUtils.isEmpty(deviceInfo.mac)) {
            deviceInfo.mac = deviceInfo.wifimac;
        }

        deviceInfo.random = readRandom(context);

        deviceInfo.sn = readSn(context);

        // pickSerial returns the serial unchanged, or "" when it is empty, so newSn below is just
        // the freshly read serial.
        deviceInfo.sn = pickSerial(deviceInfo.sn, channel);

        String newSn = "";
        newSn = deviceInfo.sn;

        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        BeanHardInfo info = JSON.parseObject(preferenceStore.getString(Preference.DEVICE_HARD_INFO, ""), BeanHardInfo.class);
        // 创建文件
        File file = new File(StorageUtil2.getStorageDir(context), ".jmakebox." + deviceInfo.channel);

        // With no preference copy, the record is restored from the encrypted file when that
        // decrypts to non-empty text. It is relabelled with the channel DeviceInfo reports and
        // saved back to preferences; the file itself is left as it was.
        if (info == null) {
            if (file.exists()) {
                // 备份机制
                String fromFile = StorageUtil2.readFile(file.getAbsolutePath());

                String infoStr = CipherUtils.decrypt(fromFile, CalnovoEncrypt.getSharedKey());
                if (StringUtils.isNotEmpty(infoStr)) {
                    info = JSON.parseObject(infoStr, BeanHardInfo.class);

                    // 更换渠道号
                    info.channel = DeviceInfo.getInstance().getChannel();
                    TextUtils.isEmpty(info.tid);
                    preferenceStore.putString(Preference.DEVICE_HARD_INFO, JSON.toJSONString(info));
                }

            }
        } else {
            // 判断有没有更换渠道号
            if (TextUtils.equals(deviceInfo.channel, info.channel)) {
                // With the same channel, the backup is only recreated when the file is missing.
                if (!file.exists())
                    StorageUtil2.writeFile(StorageUtil2.getStorageDir(context), ".jmakebox." + deviceInfo.channel, CipherUtils.encrypt(JSON.toJSONString(info), CalnovoEncrypt.getSharedKey()), false);
            } else {
                // With a changed channel, a relabelled backup is written under the new channel's
                // file name only when none exists yet; the preference copy keeps the old channel.
                if (!file.exists()) {
                    // 更换渠道号
                    info.channel = DeviceInfo.getInstance().getChannel();
                    StorageUtil2.writeFile(StorageUtil2.getStorageDir(context), ".jmakebox." + deviceInfo.channel, CipherUtils.encrypt(JSON.toJSONString(info), CalnovoEncrypt.getSharedKey()), false);
                }
            }

            // 替换成更新版本的 sn
            String backupSn = info.sn;
            // A new sn replaces the stored one only when it is longer and the stored sn does not
            // contain the launcher channel. Stored "AB12", new "AB12345" and channel "X9" gives a
            // replacement, but an empty launcher channel is contained in every string, so nothing
            // is replaced then. Only the file is rewritten here; the preference copy keeps the old
            // sn.
            if (newSn != null && backupSn != null && newSn.length() > backupSn.length() && !backupSn.contains(channel)) {
                info.sn = deviceInfo.sn;
                StorageUtil2.writeFile(StorageUtil2.getStorageDir(context), ".jmakebox." + deviceInfo.channel, CipherUtils.encrypt(JSON.toJSONString(info), CalnovoEncrypt.getSharedKey()), false);
            }
        }
        // Non-empty stored values override the freshly read ones, so the identity recorded earlier
        // is kept.
        if (info != null) {
            if (StringUtils.isNotEmpty(info.mac)) {
                deviceInfo.mac = info.mac;
            }
            if (StringUtils.isNotEmpty(info.random)) {
                deviceInfo.random = info.random;
            }
            if (StringUtils.isNotEmpty(info.sn)) {
                deviceInfo.sn = info.sn;
            }
            if (StringUtils.isNotEmpty(info.tid)) {
                deviceInfo.tid = info.tid;
            }
        } else {
            // With no record anywhere, the values just read become the record and are written to
            // both preferences and the backup file.
            info = new BeanHardInfo();
            info.mac = deviceInfo.mac;
            info.random = deviceInfo.random;
            info.sn = deviceInfo.sn;
            info.tid = deviceInfo.tid;
            info.channel = deviceInfo.channel;
            preferenceStore.putString(Preference.DEVICE_HARD_INFO, JSON.toJSONString(info));
            StorageUtil2.writeFile(StorageUtil2.getStorageDir(context), ".jmakebox." + deviceInfo.channel, CipherUtils.encrypt(JSON.toJSONString(info), CalnovoEncrypt.getSharedKey()), false);
        }

        // The literal is never empty, so deviceId becomes the digest of "open" followed by the
        // final sn, or "" when sn is empty.
        if (StringUtils.isNotEmpty("open")) {
            deviceInfo.deviceId = "open" + deviceInfo.sn;
        } else {
            deviceInfo.deviceId = deviceInfo.sn;
        }
        deviceInfo.deviceId = getDeviceIdFor(context);
        // The remaining fields come from the package, the system and the locale, and they are not
        // part of the stored record.
        deviceInfo.appVersion = SystemUtil.getVersionName(context, context.getPackageName());
        deviceInfo.appVersionCode = SystemUtil.getVersionCode(context, context.getPackageName());
        deviceInfo.romVersion = readRomVersion(context);
        deviceInfo.version = getSystemVersion();
        deviceInfo.language = readLanguage();
        deviceInfo.deviceModel = readDeviceModel(context);
    }

    private String pickSerial(String serial2, String channel) {
        if (StringUtils.isEmpty(serial2))
            return "";
        String real = "";
        if (StringUtils.isNotEmpty(real)) {
            real += serial2;
        } else {
            real = serial2;
        }
        if (StringUtils.isNotEmpty(channel)) {
            return real;
        }
        return real;
    }

    private String readSystemVersion() {
        return "";
    }

    protected String readDeviceModel(Context context) {
        String model = "";
        // Any exception from getModel, including the rethrown encoding error, is logged and leaves
        // the model as "".
        try {
            model = getModel();
        } catch (Exception e) {
            Logger.d(e.toString());
        } finally {
            model = StringUtils.isEmpty(model) ? "" : model;
        }
        return model;
    }

    /**
     * 获取设备Sn
     */
    protected String readSn(Context context) {
        throw null;
    }

    /**
     * 获取随机数值
     *
     * @param pContext Context
     * @return 设备随机数值
     */
    protected String readRandom(Context pContext) {
        // The IMEI asset property is used as-is when set. Otherwise the telephony IMEI is read,
        // and any failure leaves "".
        String random = ConfigReader.getInstance().readAssetProperty(pContext, "IMEI");
        try {
            if (StringUtils.isNotEmpty(random))
                return random;
            random = readImei(pContext);
        } catch (Exception e) {
            Logger.d(e.toString());
        } finally {
            random = StringUtils.isEmpty(random) ? "" : random;
        }
        return random;
    }

    /**
     * 获取设备Tid
     */
    protected String readTid() {
        return "";
    }

    /**
     * 获取Rom版本信息
     */
    protected String readRomVersion(Context context) {
        throw null;
    }

    /**
     * 读取Umeng渠道号
     *
     * @return 渠道号
     */
    private String readUmengChannel(Context pContext) {
        // Returns "" when the lookup throws, for example when the manifest has no meta-data
        // bundle. A bundle without the UMENG_CHANNEL key gives null, which then becomes the text
        // "null" in the backup file name.
        String umengChannel = "";
        try {
            ApplicationInfo appi = pContext.getPackageManager().getApplicationInfo(pContext.getPackageName(), PackageManager.GET_META_DATA);
            umengChannel = appi.metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {
        }
        return umengChannel;
    }

    /**
     * 读取系统版本号
     *
     * @return 系统版本号
     */
    private String getSystemVersion() {
        // An empty or failing readSystemVersion falls back to "v1.0".
        String version = "";
        try {
            version = readSystemVersion();
        } catch (Exception e) {
        } finally {
            version = StringUtils.isEmpty(version) ? "v1.0" : version;
        }
        return version;
    }

    /**
     * 读取MAC
     *
     * @return mac
     */
    protected String readMac(Context pContext) {
        throw null;
    }

    protected String readWifiMac(Context context) {
        throw null;
    }

    /**
     * 返回设备使用的相应语言
     *
     * @return 设备语言
     */
    private String readLanguage() {

        return LocaleManager.getInstance().getLocalePref().keyValue;
    }

    /**
     * 读取launcher.txt文件中的渠道号
     */
    private String readChannelFromLauncher() {
        // Reads a JSON file at a fixed system path and returns its trimmed "channel" field, but
        // only when it has letters, digits and underscores alone. {"channel":" ab_1 "} gives
        // "ab_1" and "ab-1" gives "", and any read or parse error also gives "".
        try {
            String launcherInfoStr = StorageUtil2.readFile("/system/media/audio/ui/launcher.txt");
            if (StringUtils.isEmpty(launcherInfoStr)) {
                return "";
            }
            launcherInfoStr = launcherInfoStr.trim();
            if (StringUtils.isEmpty(launcherInfoStr)) {
                return "";
            }
            JSONObject launcherInfo = JSON.parseObject(launcherInfoStr);
            if (launcherInfo == null) {
                return "";
            }
            String channel = launcherInfo.getString("channel");
            if (StringUtils.isEmpty(channel)) {
                return "";
            }
            channel = channel.trim();
            if (StringUtils.isEmpty(channel)) {
                return "";
            }
            if (!channel.matches("^[A-Za-z0-9_]+$")) {
                return "";
            }
            return channel;
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * 注册USB广播
     */
    private void registerUsbReceiver(Context applicationContext) {
        // 注册广播接收者实例
        if (usbReceiver == null) {
            // One receiver is reused across registrations. It also listens for USB_PERMISSION, the
            // same action string UsbDongleHandler sends its permission PendingIntent with, so the
            // grant result reaches it.
            usbReceiver = new UsbReceiver();
        }
        // 广播接收者类型过滤
        IntentFilter filter = new IntentFilter();

        // 注册接收系统广播，USB设备插入广播
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // USB设备移除广播
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // 自定义广播，用于发起权限申请
        filter.addAction(USB_PERMISSION);

        // 注册广播接收者
        applicationContext.registerReceiver(usbReceiver, filter);
    }

    private String readImei(Context pContext) {
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);
            // The IMEI is read only when READ_PHONE_STATE is granted, through getImei on API 26
            // and later and getDeviceId below that. Errors such as a SecurityException are logged,
            // and a null result becomes "", so the method never returns null.
            if (ContextCompat.checkSelfPermission(pContext, PERMISSION_READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    imei = tm.getImei();
                } else {
                    imei = tm.getDeviceId();
                }
            }
        } catch (Exception e) {
            Logger.d(e.toString());
        }
        if (imei == null) {
            imei = "";
        }
        return imei;
    }

    static final String PERMISSION_READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
    /**
     * Must match UsbDongleHandler.USB_PERMISSION for permission results to arrive at the
     * registered receiver.
     */
    static final String USB_PERMISSION = "com.android.example.USB_PERMISSION";
}
