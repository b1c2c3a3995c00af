/*
 * Finds a USB dongle among the attached devices and talks to it with control transfers. init
 * stores the context and UsbManager that every other method relies on. Each connect or transfer
 * refreshes the device map, takes the device matched by the first DongleScanner filter that
 * matches any device, and makes sure permission is held. It asks the system at most once until
 * resetPermissionState is called, and a transfer then opens a connection, sends, and closes it.
 * The permission request broadcasts USB_PERMISSION, the action DeviceInfoManager registers its USB
 * receiver for.
 */
package cn.calnovo.karaoke.box.utils.device;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.model.dongle.BeanDongleInfo;
import cn.calnovo.karaoke.box.utils.dongle.DongleScanner;
import cn.calnovo.karaoke.box.utils.dongle.protocol.base.DongleProtocol;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * USB狗的一些操作
 */
public abstract class UsbDongleHandler {

    /**
     * 0 means no request is outstanding and 1 means a permission request was sent; while it is 1,
     * ensurePermission reports false without asking again.
     */
    protected int permissionState = 0;
    protected UsbManager usbManager;
    protected DongleProtocol protocol;
    /**
     * Replaced wholesale on each refresh; volatile so that other threads see the latest map
     * reference.
     */
    protected volatile HashMap<String, UsbDevice> deviceMap;

    protected Context context;

    public UsbDongleHandler() {
        super();
    }

    /**
     * @param pUsbDevice UsbDevice
     * @return 是否已获得相关权限
     */
    private boolean ensurePermission(UsbDevice pUsbDevice) {
        // Returns false, with no new request, while an earlier request is pending, even if
        // permission has been granted since. Only resetPermissionState reopens the check.
        if (permissionState == 1) {
            return false;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        if (!usbManager.hasPermission(pUsbDevice)) {
            permissionState = 1;
            usbManager.requestPermission(pUsbDevice, pendingIntent);
            return false;
        } else {
            return true;
        }
    }


    protected UsbDevice findMatchingDevice() {
        List<BeanDongleInfo> mDongleInfoList = DongleScanner.getInstance().loadDeviceFilters(context);
        // Needs a refreshed deviceMap. Filters are tried in list order, and each one scans all
        // devices, so the earliest filter with any matching device wins; no filters or no devices
        // gives null.
        if (!deviceMap.isEmpty() && mDongleInfoList != null && mDongleInfoList.size() > 0) {
            for (BeanDongleInfo item : mDongleInfoList) {
                // 每个过滤条件都需遍历全部设备
                Iterator<UsbDevice> iterator = deviceMap.values().iterator();
                while (iterator.hasNext()) {
                    UsbDevice usbDevice = iterator.next();
                    if (usbDevice.getVendorId() == item.getVendorId() && usbDevice.getProductId() == item.getProductId()) {
                        return usbDevice;
                    }
                }
            }
        }
        return null;
    }

    protected HashMap<String, UsbDevice> refreshDeviceMap() {
        deviceMap = usbManager.getDeviceList();
        return deviceMap;
    }

    /**
     * 连接USB狗
     */
    public boolean connectDongle() {
        // False means either no matching dongle or permission not yet held; in the second case a
        // system permission request may now be showing.
        refreshDeviceMap();
        UsbDevice device = findMatchingDevice();
        if (device == null) {
            return false;
        }
        return ensurePermission(device);
    }

    /**
     * 重置权限状态信息
     */
    public void resetPermissionState() {
        permissionState = 0;
    }

    public HashMap<String, UsbDevice> getDeviceMap() {
        return refreshDeviceMap();
    }

    /**
     * USB操作类 初始化
     */
    public void init(Context context) {
        try {
            this.context = context;
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    /**
     * 清空狗的适配器定义
     */
    public void clearProtocol() {
        protocol = null;
    }


    /**
     * USB控制传输
     */
    protected byte[] controlTransfer(int requestType, int request, int value, int index,
                                     byte[] buffer, int length) {
        // With no dongle or no permission, the caller's buffer is returned unchanged. Otherwise a
        // fresh connection is opened for this one transfer with a 1000 ms timeout and closed in
        // finally, and any data read lands in the same buffer that is returned.
        refreshDeviceMap();
        UsbDevice tUsbDevice = findMatchingDevice();
        if (tUsbDevice == null || !ensurePermission(tUsbDevice)) {
            return buffer;
        }
        UsbDeviceConnection connection = null;
        try {
            connection = usbManager.openDevice(tUsbDevice);
            if (connection != null) {
                connection.controlTransfer(requestType, request, value, index, buffer, length,
                        1000);
                Log.d("Calnovo ------- ",
                        "connection.controlTransfer , requestType = " + requestType + " , request = " + request + " , value = " + value
                                + " , index = " + index + " , buffer = " + buffer[0] + " , length = " + length);
            }
        } catch (Exception e) {
            Logger.d(e.toString());
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return buffer;
    }

    public boolean isTlMicConnected() {
        // On API 21 and later a device counts when its manufacturer name, or its product name if
        // that is empty, contains "TLCY". Older systems compare the device path with one fixed
        // path instead. Any single match gives true, and the loop still visits and logs every
        // device.
        HashMap<String, UsbDevice> deviceList = getDeviceMap();
        boolean isConnect = false;
        if (deviceList != null && deviceList.size() > 0) {
            Collection<UsbDevice> deviceValues = deviceList.values();
            for (UsbDevice usbDevice : deviceValues) {
                String name = usbDevice.getDeviceName();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    name = usbDevice.getManufacturerName();
                    if (name == null || "".equals(name)) {
                        name = usbDevice.getProductName();
                    }
                    if (name != null && name.contains("TLCY")) {
                        isConnect = true;
                    }
                } else {
                    if (name != null && name.equals("/dev/bus/usb/003/031")) {
                        isConnect = true;
                    }
                }
                Log.d("TLMicImplement", "设备名称：" + name);
            }
        }
        return isConnect;
    }

    /**
     * Same action string as DeviceInfoManager.USB_PERMISSION, so the permission broadcast reaches
     * the receiver registered there.
     */
    static final String USB_PERMISSION = "com.android.example.USB_PERMISSION";
}
