/*
 * Supplies the device identity for the base DeviceInfoManager through overrides that read the
 * serial number, Wi-Fi MAC, Ethernet MAC and ROM version, plus short aliases for base getters.
 * Each of readSn, readWifiMac and readMac first takes a value from the app's asset properties
 * through ConfigReader and reads hardware only when that is empty. readSn then picks a serial
 * strategy by channel name: system properties, the Build serial, a stored random id, or a digest
 * of combined identifiers. One shared instance comes from getInstance.
 */
package cn.calnovo.karaoke.box.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;

import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.model.lang.BeanDeviceInfo;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.utils.device.DeviceInfoManager;

import com.calnovo.sdk.util.DigestUtils;
import com.calnovo.sdk.util.StringUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

public class DeviceInfo extends DeviceInfoManager {
    private String getAndroidId(Context context) {
        String str = null;
        try {
            str = Settings.Secure.getString(context.getContentResolver(), "android_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns "" when the id is empty or equals a fixed placeholder value, so an unusable id
        // adds nothing to the default device hash in readSn.
        return (StringUtils.isEmpty(str) || "0123456789ABCDEF".equals(str)) ? "" : str;
    }

    private String getBluetoothMac() {
        String str = null;
        try {
            str = BluetoothAdapter.getDefaultAdapter().getAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing adapter or a read failure is caught and gives "". A valid address is returned
        // without colons in lower case, e.g. AA:BB:CC:DD:EE:FF becomes aabbccddeeff.
        return (StringUtils.isEmpty(str) || "00:00:00:00:00:00".equals(str) || str.split(":").length != 6) ? "" : str.replaceAll(":", "").toLowerCase();
    }

    private String getBuildSerial() {
        String str = null;
        try {
            str = Build.SERIAL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The null and unknown checks ignore case, so NULL or Unknown also give "".
        return (StringUtils.isEmpty(str) || "null".equals(str.toLowerCase()) || "unknown".equals(str.toLowerCase())) ? "" : str;
    }

    private String getEth0Mac() {
        try {
            // The sysfs file holds the address followed by a newline; taking 17 characters keeps
            // the xx:xx:xx:xx:xx:xx form. A missing or shorter file throws and gives "".
            return readFileText("/sys/class/net/eth0/address").toLowerCase().substring(0, 17);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Tries sources in order and returns the first that is neither empty nor unknown: ro.serialno
     * through ConfigReader, ro.serialno through reflection on SystemProperties, the Build serial,
     * then persist.sys.serialno. The Build serial comes from getSerial on Android 10 and later,
     * which needs a phone-state permission, and is accepted only if at least 8 characters long. An
     * exception anywhere, such as a SecurityException from getSerial, skips the rest and falls
     * back to Build.SERIAL, which is returned even when it is unknown.
     */
    @SuppressLint({"PrivateApi"})
    public static String getSerialNumberPrimary() {
        String svalue = "";
        try {
            String prop = ConfigReader.getInstance().getSystemProperty("get", "ro.serialno");
            if (!"".equals(prop) && !Build.UNKNOWN.equals(prop)) {
                return prop;
            }
            Class cl = Class.forName("android.os.SystemProperties");
            Method method = cl.getMethod("get", String.class);
            prop = (String) method.invoke(cl, "ro.serialno");
            if (!"".equals(prop) && !Build.UNKNOWN.equals(prop)) {
                return prop;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                prop = Build.getSerial();
            } else {
                prop = Build.SERIAL;
            }
            if (!"".equals(prop) && !Build.UNKNOWN.equals(prop) && prop.length() >= 8) {
                return prop;
            }
            prop = (String) method.invoke(cl, "persist.sys.serialno");
            if (!"".equals(prop) && !Build.UNKNOWN.equals(prop)) {
                return prop;
            }
        } catch (Exception e) {
        }
        try {
            String serial = Build.SERIAL;
            if (!"".equals(serial) && !Build.UNKNOWN.equals(serial)) {
                return serial;
            }
            svalue = serial;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return svalue;
    }

    /**
     * Same chain as getSerialNumberPrimary without the ConfigReader step; readSn uses it for the
     * online_fyx_ylf channel.
     */
    @SuppressLint({"PrivateApi"})
    public static String getSerialNumberFallback() {
        String svalue = "";
        try {
            Class cl = Class.forName("android.os.SystemProperties");
            Method method = cl.getMethod("get", String.class);
            String prop = (String) method.invoke(cl, "ro.serialno");
            if (!"".equals(prop) && !Build.UNKNOWN.equals(prop)) {
                return prop;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                prop = Build.getSerial();
            } else {
                prop = Build.SERIAL;
            }
            if (!"".equals(prop) && !Build.UNKNOWN.equals(prop) && prop.length() >= 8) {
                return prop;
            }
            prop = (String) method.invoke(cl, "persist.sys.serialno");
            if (!"".equals(prop) && !Build.UNKNOWN.equals(prop)) {
                return prop;
            }
        } catch (Exception e) {
        }
        try {
            String serial = Build.SERIAL;
            if (!"".equals(serial) && !Build.UNKNOWN.equals(serial)) {
                return serial;
            }
            svalue = serial;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return svalue;
    }

    /**
     * Used below Android 6. Returns "" when there is no context or Wi-Fi service, but null when no
     * connection info is available.
     */
    private String getWifiManagerMac(Context context) {
        if (context == null) {
            return "";
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        WifiInfo wifiInfo = null;
        try {
            wifiInfo = wifiManager.getConnectionInfo();
        } catch (Exception e) {
        }
        if (wifiInfo == null) {
            return null;
        }
        return wifiInfo.getMacAddress();
    }

    private String getWlan0Mac() {
        String str;
        try {
            str = readFileText("/sys/class/net/wlan0/address").toLowerCase().substring(0, 17);
        } catch (Exception e2) {
            e2.printStackTrace();
            str = "";
        }
        return str;
    }

    /**
     * Returns the first interface named wlan0 (any case) or exactly ap0 that has a hardware
     * address, written as upper-case hex pairs joined by colons. Bytes 0x0A 0xFF give 0A:FF, and
     * the trailing colon from the loop is removed. No match gives "".
     */
    private String getInterfaceMac() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                StringBuilder macBuilder = new StringBuilder();
                if (nif.getName().equalsIgnoreCase("wlan0") || nif.getName().equals("ap0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes != null && macBytes.length > 0) {
                        for (byte b : macBytes) {
                            macBuilder.append(String.format("%02X:", b));
                        }
                        if (!TextUtils.isEmpty(macBuilder)) {
                            macBuilder.deleteCharAt(macBuilder.length() - 1);
                        }
                        return macBuilder.toString();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * A preset MAC from AppSettings wins. Otherwise the source depends on the Android level: below
     * 23 the WifiManager, exactly 23 the wlan0 sysfs file, 24 and above the network interfaces.
     * For example, level 23 reads /sys/class/net/wlan0/address.
     */
    private String getWifiMac(Context context) {
        String preset = AppSettings.getInstance().getPresetWifiMac(context);
        if (StringUtils.isNotEmpty(preset)) {
            return preset;
        }
        int i = Build.VERSION.SDK_INT;
        return i < 23 ? getWifiManagerMac(context) : i < 24 ? getWlan0Mac() : getInterfaceMac();
    }

    /**
     * Created lazily with double-checked locking; volatile makes the fully built instance visible
     * to other threads.
     */
    private static volatile DeviceInfo instance;
    public static DeviceInfo getInstance() {
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    instance = new DeviceInfo();
                }
            }
        }
        return instance;
    }

    /**
     * Used for online_jlf_common: Build.SERIAL first, then ro.serialno via reflection. If both are
     * empty or unknown, the value stored under jlf_sn is used. When nothing is stored yet, a
     * digest of a random UUID is made and stored, so later calls return the same serial.
     */
    @SuppressLint({"PrivateApi"})
    private String getJlfSerial() {
        String sn = "";
        try {
            sn = Build.SERIAL;
            if (!sn.equals("") && !sn.equals(Build.UNKNOWN)) {
                return sn;
            }
        } catch (Exception e) {
        }
        try {
            Class cl = Class.forName("android.os.SystemProperties");
            Method method = cl.getMethod("get", String.class);
            sn = (String) method.invoke(cl, "ro.serialno");
            if (!sn.equals("") && !sn.equals(Build.UNKNOWN)) {
                return sn;
            }
        } catch (Exception e1) {
            sn = "";
        }
        if (StringUtils.isEmpty(sn) || sn.equals(Build.UNKNOWN)) {
            sn = PreferenceStore.getInstance().getString("jlf_sn", "");
            if (StringUtils.isEmpty(sn)) {
                sn = DigestUtils.digest(UUID.randomUUID().toString());
                PreferenceStore.getInstance().putString("jlf_sn", sn);
            }
        }
        return sn;
    }

    @Override
    public void initDeviceInfo(Context context) {
        super.initDeviceInfo(context);
    }

    @Override
    public void initialize(Context context) {
        super.initialize(context);
    }


    @Override
    public void unregisterUsbReceiver(Context context) {
        super.unregisterUsbReceiver(context);
    }

    /** On exit: the USB receiver that initDeviceInfo registered is dropped. */
    public void release(Context context) {
        unregisterUsbReceiver(context);
    }

    /**
     * The app is in front (MainActivity resumed) or not. The headset keys act, and a voice result
     * is handled without bringing the app to the front, only while it is.
     */
    public void setForeground(boolean foreground) {
        setConnected(foreground);
    }

    /**
     * Writes the same connected flag as setForeground, so whichever is called last decides it.
     */
    public void setActive(boolean active) {
        setConnected(active);
    }

    // The names other screens call the written getters by.
    public String getChannelName() {
        return getChannel();
    }

    public String getVersionName() {
        return getAppVersion();
    }

    public BeanDeviceInfo getInfo() {
        return getDeviceInfo();
    }

    public int getDeviceType() {
        return getPlatformCode();
    }

    /**
     * The device's user type; types 1 and 4 (devices whose header "mine" button opens payment) are
     * no channel of this build, so the mine page opens.
     */
    public int getUserType() {
        return 0;
    }

    /** Whether the payment screen shows all its badges; no channel of this build asks for that. */
    public boolean isFullBadgeMode() {
        return false;
    }

    @Override
    protected String readRomVersion(Context context) {
        // Reads ro.product.rom.version and falls back to ro.build.version.incremental when it is
        // empty. If the first read throws, 1.0.0 remains; a missing incremental property also
        // gives 1.0.0.
        String version = "1.0.0";
        try {
            version = SystemProperties.get("ro.product.rom.version", "");
            if (StringUtils.isEmpty(version)) {
                version = SystemProperties.get("ro.build.version.incremental", "1.0.0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    protected String readSn(Context context) {
        // An SN in the asset properties overrides every channel rule below.
        String sv = ConfigReader.getInstance().readAssetProperty(context, "SN");
        if (StringUtils.isNotEmpty(sv)) {
            return sv;
        }
        // Channels with their own serial chain are checked before the switch; any other channel
        // goes to the switch.
        if ("online_zbkj_hg".equals(getChannel())) {
            return getSerialNumberLegacy();
        }
        if ("online_zbkj_serial".equals(getChannel())) {
            return getGsmSerial();
        }
        if ("online_fyx_ylf".equals(getChannel())) {
            return getSerialNumberFallback();
        }
        if ("online_fyx_rk_common".equals(getChannel())) {
            return getSerialNumberPrimary();
        }
        if ("online_xwzn_display_preset".equals(getChannel())) {
            return getSerialNumberCompat();
        }
        if ("online_jlf_common".equals(getChannel())) {
            return getJlfSerial();
        }
        switch (getChannel()) {
            case "online_msqdz_official":
            case "online_slf_serialno":
            case "online_zfgd_common":
            case "online_msqdz_yx":
                // These channels use ro.serialno as read by ConfigReader, or "" when it is empty.
                String sv2 = ConfigReader.getInstance().getSystemProperty("get", "ro.serialno");
                return StringUtils.isEmpty(sv2) ? "" : sv2;
            default:
                // Hash of the collected device identifiers, random when none is usable
                StringBuilder did = new StringBuilder();
                try {
                    did.append(getMac()).append(getWifiMac()).append(getRandom()).append(getBuildSerial()).append(getAndroidId(context)).append(getBluetoothMac()).append(Build.MODEL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String deviceId = did.toString();
                // The hash covers the MACs, the base random value, the serial, the Android id, the
                // Bluetooth MAC and the model, in that order. If building it throws, the parts
                // appended so far are kept. An empty result, or one containing a run of eight
                // zeros, is replaced by a random UUID, so that id differs on every call.
                return DigestUtils.digest(StringUtils.isEmpty(deviceId) || deviceId.contains("00000000") ? UUID.randomUUID().toString() : deviceId);
        }
    }

    @Override
    @SuppressLint({"MissingPermission"})
    protected String readWifiMac(Context context) {
        // Whether it comes from the asset or the hardware, the MAC is returned without colons and
        // in lower case, e.g. 00:1A:2B:3C:4D:5E becomes 001a2b3c4d5e. It is "" when nothing is
        // found.
        String mac = ConfigReader.getInstance().readAssetProperty(context, "wifi_mac");
        try {
            if (StringUtils.isNotEmpty(mac)) {
                return mac.replaceAll(":", "").toLowerCase();
            }
            mac = getWifiMac(context);
            if (StringUtils.isNotEmpty(mac)) {
                mac = mac.replaceAll(":", "").toLowerCase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return !StringUtils.isEmpty(mac) ? mac : "";
    }

    @Override
    protected String readMac(Context context) {
        // Same as readWifiMac, but the hardware fallback is the eth0 sysfs address.
        String mac = ConfigReader.getInstance().readAssetProperty(context, "mac");
        try {
            if (StringUtils.isNotEmpty(mac)) {
                return mac.replaceAll(":", "").toLowerCase();
            }
            mac = getEth0Mac();
            if (StringUtils.isNotEmpty(mac)) {
                mac = mac.replaceAll(":", "").toLowerCase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return !StringUtils.isEmpty(mac) ? mac : "";
    }

    /**
     * Reads the whole file in 1024-character chunks into one string.
     */
    private String readFileText(String filename) throws Exception {
        StringBuffer sb = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(filename));
        char[] chars = new char[1024];
        while (true) {
            int len = reader.read(chars);
            if (len == -1) {
                break;
            }
            sb.append(String.valueOf(chars, 0, len));
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Reads ro.serialno through reflection on the hidden SystemProperties class; gives "" when the
     * lookup fails.
     */
    @SuppressLint({"PrivateApi"})
    private static String getSystemSerial() {
        Class c;
        String serial = "";
        try {
            c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serial;
    }

    /**
     * Uses Build.getSerial from level 26 and the trimmed Build.SERIAL below it. An empty or
     * unknown value (any case) is replaced by ro.serialno. Any exception, such as a missing
     * permission, also returns ro.serialno.
     */
    @SuppressLint({"PrivateApi"})
    public static String getSerialNumberCompat() {
        String serial = "";
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                serial = Build.getSerial();
            } else {
                serial = Build.SERIAL.trim();
            }
            if (Build.UNKNOWN.equalsIgnoreCase(serial) || "".equals(serial)) {
                serial = getSystemSerial();
            }
            return serial;
        } catch (Exception e) {
            e.printStackTrace();
            return getSystemSerial();
        }
    }

    /**
     * The order here is Build.SERIAL, then persist.sys.serialno, then ro.serialno, which reverses
     * the property order of getSerialNumberPrimary. If all are unusable, the ro.serialno value is
     * returned as read, even when it is unknown.
     */
    @SuppressLint({"PrivateApi"})
    public static String getSerialNumberLegacy() {
        String svalue = "";
        try {
            String serial = Build.SERIAL;
            if (!"".equals(serial) && !Build.UNKNOWN.equals(serial)) {
                return serial;
            }
        } catch (Exception e) {
        }
        try {
            Class cl = Class.forName("android.os.SystemProperties");
            Method method = cl.getMethod("get", String.class);
            String persist = (String) method.invoke(cl, "persist.sys.serialno");
            if (!"".equals(persist) && !Build.UNKNOWN.equals(persist)) {
                return persist;
            }
            String ro = (String) method.invoke(cl, "ro.serialno");
            if (!"".equals(ro) && !Build.UNKNOWN.equals(ro)) {
                return ro;
            }
            svalue = ro;
        } catch (Exception e) {
        }
        return svalue;
    }

    /**
     * Walks gsm.sn1, ril.serialnumber, ro.serialno and sys.serialnumber, then Build.getSerial on
     * level 26 and above. It stops at the first value that is neither empty nor unknown; none, or
     * any exception, gives "".
     */
    @SuppressLint({"PrivateApi"})
    public static String getGsmSerial() {
        String serial = "";
        try {
            Class cl = Class.forName("android.os.SystemProperties");
            Method method = cl.getMethod("get", String.class);
            serial = (String) method.invoke(cl, "gsm.sn1");
            if ("".equals(serial) || Build.UNKNOWN.equals(serial)) {
                serial = (String) method.invoke(cl, "ril.serialnumber");
            }
            if ("".equals(serial) || Build.UNKNOWN.equals(serial)) {
                serial = (String) method.invoke(cl, "ro.serialno");
            }
            if ("".equals(serial) || Build.UNKNOWN.equals(serial)) {
                serial = (String) method.invoke(cl, "sys.serialnumber");
            }
            if (("".equals(serial) || Build.UNKNOWN.equals(serial)) && Build.VERSION.SDK_INT >= 26) {
                serial = Build.getSerial();
            }
            if ("".equals(serial) || Build.UNKNOWN.equals(serial)) {
                return "";
            }
            return serial;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
