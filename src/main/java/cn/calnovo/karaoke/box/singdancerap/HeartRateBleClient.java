/*
 * Contract for a BLE heart-rate client. Its callback reports found devices, plain bpm values,
 * timestamped readings and connection state changes. SINGLETON points every user to the one shared
 * Singleton instance.
 */
package cn.calnovo.karaoke.box.singdancerap;

public interface HeartRateBleClient {
    Singleton SINGLETON = Singleton.INSTANCE;

    enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    interface BleCallback {
        void onDeviceFound(HeartRateDevice heartRateDevice);

        void onBpm(int bpm);

        void onSample(HeartRateReading heartRateReading);

        void onConnectionStateChanged(ConnectionState connectionState);
    }

    public final class Singleton {

        static final Singleton INSTANCE = new Singleton();

        private Singleton() {
        }
    }
}
