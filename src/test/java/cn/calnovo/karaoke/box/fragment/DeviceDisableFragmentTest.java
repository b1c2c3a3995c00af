/*
 * Checks that the app opens the device-disabled page when the backend answers device requests with
 * status 503. admin posts to the backend's admin path to switch that answer, and the test restores
 * status 0 in finally. Between the two, it builds MainActivity, waits for DeviceDisableFragment to
 * become current, and checks the notice text.
 */
package cn.calnovo.karaoke.box.fragment;

import android.app.Application;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.open.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A 503 from the server opens the device-disabled page with the server's message. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceDisableFragmentTest {
    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    @Test
    public void a503OpensTheDeviceDisabledPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before the activity is built, so startup does not stop to
        // ask for them.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO");
        admin("device?status=503");
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(LocalBackend.await(() -> activity.currentFragment instanceof DeviceDisableFragment, 8000));
            TextView notice = activity.currentFragment.getView().findViewById(R.id.fragment_devicedisable_notice);
            // Passes only if the notice shows the server's message containing "disabled".
            assertTrue(notice.getText().toString().contains("disabled"));
        } finally {
            // Runs even when an assertion fails, so later tests in the run get normal device
            // answers.
            admin("device?status=0");
        }
    }

    private static void admin(String what) throws Exception {
        // Sends a bodiless POST to the backend's admin path built from the karaoke.server
        // property.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("karaoke.server") + "admin/" + what).openConnection();
        c.setRequestMethod("POST");
        // Reading the answer is what sends the request. An error status makes getInputStream
        // throw, which fails the test.
        try (InputStream in = c.getInputStream()) {
            in.readAllBytes();
        }
    }
}
