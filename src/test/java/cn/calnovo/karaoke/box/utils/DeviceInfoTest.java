/*
 * Registers the device through MainService against the local server and waits for the serial and
 * terminal id. It then calls DeviceInfo.initialize again, as a new start does, and checks that
 * both ids survive. This is done first with the preference copy present, then after removing it,
 * so that the ids come from the backup file. LocalBackend.settle runs after each test.
 */
package cn.calnovo.karaoke.box.utils;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.service.MainService;
import cn.calnovo.karaoke.box.storage.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceInfoTest {
    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    @After
    public void settle() throws Exception {
        LocalBackend.settle();
    }

    /**
     * The serial and terminal id the server gives at registration stay on the next start: from the preference copy,
     * and from the encrypted backup file once the preferences are gone.
     */
    @Test
    public void registeredIdentityIsKeptAcrossStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, MainService.class).setAction("ACTION_REGISTER_DEVICE"));
        DeviceInfo info = DeviceInfo.getInstance();
        // The serial stays null until registration answers, and the server's serials begin with
        // "SN".
        assertTrue(LocalBackend.await(() -> info.getSn() != null && info.getSn().startsWith("SN"), 10000));
        String sn = info.getSn(), tid = info.getTid();
        assertFalse(tid.isEmpty());

        // Calling initialize again on the same DeviceInfo repeats what a start does, so equal ids
        // show they are reloaded from storage.
        info.initialize(app); // the next start
        assertEquals(sn, info.getSn());
        assertEquals(tid, info.getTid());

        PreferenceStore.getInstance().remove(Preference.DEVICE_HARD_INFO);
        info.initialize(app);
        assertEquals(sn, info.getSn());
        assertEquals(tid, info.getTid());
        // Restoring from the backup file also writes the preference copy again, which contains the
        // serial.
        assertTrue(PreferenceStore.getInstance().getString(Preference.DEVICE_HARD_INFO, "").contains(sn));
    }
}
