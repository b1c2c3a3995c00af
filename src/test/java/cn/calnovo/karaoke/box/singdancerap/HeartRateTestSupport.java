package cn.calnovo.karaoke.box.singdancerap;

import java.lang.reflect.Field;

/**
 * Test helper: the heart-rate parts keep process-wide state (the manager and its engine, the chooser's "QR from now
 * on" flag, the scan path, the bind queue), which Robolectric keeps from one test to the next; each test starts afresh.
 */
public final class HeartRateTestSupport {
    private HeartRateTestSupport() {
    }

    public static void reset() throws Exception {
        HeartRateManager old = HeartRateManager.peekInstance();
        if (old != null) {
            // the old engine lets go of its UDP port and its band
            Object sdk = field(HeartRateManager.class, "sdk").get(old);
            Object engine = field(sdk.getClass(), "sdkInstance").get(sdk);
            if (engine != null) engine.getClass().getMethod("release").invoke(engine);
        }
        field(HeartRateManager.class, "instance").set(null, null);
        field(MiniProgramFitnessBindingController.class, "instance").set(null, null);
        field(Class.forName("cn.calnovo.karaoke.box.dialog.contenter.impl.HeartRateDeviceChooseContenter"), "bleGuideDismissed").set(null, false);
        field(Class.forName("com.albera.singdancerap.heartrate.ModernBleScanController"), "modernScanNoCallbackInProcess").set(null, false);
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
