/*
 * Checks, once per scan request, whether any attached USB device matches a vendor/product pair
 * from the device_filter XML resource, and passes the answer to AppSettings. scan() waits 500 ms,
 * then ScanMapper turns that single tick into a ProbeSubscriber, which loads the filter list and
 * runs hasAttachedDevice. The boolean it emits is handled on the main thread. The parsed filter
 * list and the last match result stay on the singleton between scans.
 */
package cn.calnovo.karaoke.box.utils.dongle;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.device.RecorderManager;
import cn.calnovo.karaoke.box.model.dongle.BeanDongleInfo;
import cn.calnovo.karaoke.box.open.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DongleScanner {
    /**
     * Created lazily with double-checked locking; volatile makes the constructed object visible to
     * threads that skip the lock.
     */
    private static volatile DongleScanner instance;
    /**
     * The scan in flight. scan() disposes it before starting another, so only the latest request
     * reaches AppSettings.
     */
    private DisposableObserver subscription;
    private boolean found;
    /**
     * Filter list cached by loadDeviceFilters; it is parsed again only while it is null or empty.
     */
    private List<BeanDongleInfo> devices;

    public static DongleScanner getInstance() {
        if (instance == null) {
            synchronized (DongleScanner.class) {
                if (instance == null) {
                    instance = new DongleScanner();
                }
            }
        }
        return instance;
    }

    public void scan(Context context) {
        // The whole scan is skipped on devices that RecorderManager does not pass, and any earlier
        // subscription is left as it was.
        if (!RecorderManager.getInstance().isNotBlacklistedDevice()) return;
        if (subscription != null) {
            subscription.dispose();
        }
        // interval plus take(1) yields one tick after 500 ms, so the probe runs once per call as a
        // delayed task.
        subscription = Observable.interval(500, TimeUnit.MILLISECONDS)
                .take(1)
                .flatMap(new ScanMapper(this, context))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Boolean>() {

                    @Override
                    public void onNext(Boolean aBoolean) {
                        // true means a filtered device is attached, so the effect state is
                        // updated; false resets the player state.
                        if (aBoolean) {
                            AppSettings.getInstance().updateEffectState(context);
                        } else {
                            AppSettings.getInstance().resetPlayerState(context);
                        }
                    }

                    // Errors are dropped, so neither updateEffectState nor resetPlayerState is called.
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    public List<BeanDongleInfo> loadDeviceFilters(Context context) {
        // A non-empty cached list is returned as the same object, so every caller shares it.
        if (devices != null && !devices.isEmpty()) {
            return devices;
        }
        devices = new ArrayList<>();
        XmlResourceParser xml = null;
        try {
            // Parsing walks the XML event stream and keeps only usb-device start tags; xml.next()
            // passes over every other element.
            xml = context.getResources().getXml(R.xml.device_filter);
            int eventType = xml.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "usb-device".equals(xml.getName())) {
                    BeanDongleInfo info = new BeanDongleInfo();
                    // Missing attributes read as 0. For example, an entry with only vendor-id gets
                    // product-id 0, and matching later compares that 0 with the device's product
                    // id.
                    info.setVendorId(xml.getAttributeIntValue(null, "vendor-id", 0));
                    info.setProductId(xml.getAttributeIntValue(null, "product-id", 0));
                    info.setClazz(xml.getAttributeIntValue(null, "class", 0));
                    info.setSubclass(xml.getAttributeIntValue(null, "subclass", 0));
                    info.setProtocol(xml.getAttributeIntValue(null, "protocol", 0));
                    devices.add(info);
                }
                eventType = xml.next();
            }
        } catch (Exception e) {
        } finally {
            // If parsing throws, the entries read so far stay in the list and are cached and
            // returned. The parser is closed in either case.
            if (xml != null) {
                xml.close();
            }
        }
        return devices;
    }

    final boolean hasAttachedDevice(Context context, List<BeanDongleInfo> devices) {
        // An empty filter list, a missing USB service or no attached devices all return false
        // without touching the found field.
        if (devices.isEmpty()) return false;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) return false;
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        if (deviceList.isEmpty()) {
            return false;
        }
        Collection<UsbDevice> values = deviceList.values();
        boolean found = false;
        // Only vendor and product ids are compared; class, subclass and protocol are parsed but
        // not used here. The break leaves only the inner loop, so two matching attached devices
        // call onDeviceMatched twice and the result is still true.
        for (UsbDevice device : values) {
            for (BeanDongleInfo info : devices) {
                if (info.getVendorId() == device.getVendorId() && info.getProductId() == device.getProductId()) {
                    found = true;
                    onDeviceMatched(context,true);
                    break;
                }
            }
        }
        // The result is stored in the found field as well as returned.
        return this.found = found;
    }

    private void onDeviceMatched(Context context, boolean data) {
    }

    /**
     * Maps the single interval tick to a new Observable; the tick value itself is ignored.
     */
    static class ScanMapper implements Function<Long, ObservableSource<Boolean>> {
        final DongleScanner dongleScanner;
        final Context context;

        ScanMapper(DongleScanner dongleScanner, Context context) {
            this.dongleScanner = dongleScanner;
            this.context = context;
        }

        @Override
        public ObservableSource<Boolean> apply(final Long aLong) throws Exception {
            return Observable.create(new ProbeSubscriber(this));
        }


        static class ProbeSubscriber implements ObservableOnSubscribe<Boolean> {
            private final ScanMapper dongleScanner;

            ProbeSubscriber(ScanMapper dongleScanner) {
                this.dongleScanner = dongleScanner;
            }

            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                // Runs when the inner Observable is subscribed. It reads the filters and the USB
                // device list on that thread and emits one boolean.
                List<BeanDongleInfo> devices = dongleScanner.dongleScanner.loadDeviceFilters(dongleScanner.context);
                e.onNext(dongleScanner.dongleScanner.hasAttachedDevice(dongleScanner.context, devices));
            }
        }
    }
}
