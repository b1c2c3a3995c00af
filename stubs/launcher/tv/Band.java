/*
 * The TV stand-in's heart-rate band (not part of the app): a BLE device named "HR Band" that advertises the heart-rate
 * service 0x180D and, once connected, serves the measurement characteristic 0x2A37 (notify, with its 0x2902
 * descriptor) and sends a reading [flags 0, bpm] every second. Robolectric's BLE shadows run the app's scan, connect
 * and service discovery, but deliver no advertisement after startScan began and no notification: tick(), called as
 * time passes, hands them over; drop() takes it out of range until the box connects again. The box gets BLE, Bluetooth on and location on (the app holds its permissions).
 */
package tv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public final class Band {
    public static final String ADDRESS = "C8:0F:10:A1:B2:C3";
    private static final String NAME = "HR Band";
    private static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Application app;
    private final BluetoothDevice device;
    private final byte[] advertisement;
    private BluetoothGatt gatt;
    private boolean connected;
    private long lastTick;
    public volatile int bpm;

    public Band(Application app, int bpm) {
        this.app = app;
        this.bpm = bpm;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            connected = false;
        });
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        // flags; the complete list of 16-bit service UUIDs: 0x180D; the complete local name
        byte[] head = {2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18, (byte) (1 + name.length), 0x09};
        advertisement = Arrays.copyOf(head, head.length + name.length);
        System.arraycopy(name, 0, advertisement, head.length, name.length);
    }

    /** The link drops (the band is out of range) and nothing answers until the box connects again. */
    public void drop() {
        BluetoothGatt current = gatt;
        gatt = null;
        connected = false;
        if (current != null) {
            shadowOf(current).getGattCallback().onConnectionStateChange(current, 8 /* connection timeout */,
                    BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /** Once a second: advertise to the running scans, answer a new connection, send a reading while connected. */
    public void tick() {
        long now = SystemClock.uptimeMillis();
        if (now - lastTick < 1000) return;
        lastTick = now;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -58, SystemClock.elapsedRealtimeNanos());
        if (scanner != null) {
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -58, advertisement);
        }
        BluetoothGatt current = gatt;
        if (current == null || shadowOf(current).isClosed()) {
            connected = false;
            return;
        }
        if (!connected) {
            connected = true;
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(MEASUREMENT,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            measurement.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(measurement);
            shadowOf(current).addDiscoverableService(service);
            shadowOf(current).allowCharacteristicNotification(measurement);
            shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                    .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadowOf(current).getGattCallback().onConnectionStateChange(current, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_CONNECTED);
            return;
        }
        BluetoothGattService service = current.getService(SERVICE);
        BluetoothGattCharacteristic measurement = service == null ? null : service.getCharacteristic(MEASUREMENT);
        if (measurement == null) return;
        measurement.setValue(new byte[]{0x00, (byte) bpm});
        shadowOf(current).getGattCallback().onCharacteristicChanged(current, measurement);
    }
}
