package cn.calnovo.karaoke.box.activity;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.model.net.ConfigBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.service.MainService;

import com.calnovo.sdk.util.DigestUtils;
import com.calnovo.sdk.util.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Check for update, the self-update screen (download, MD5 check, installer), a forced update. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UpgradeActivityTest {
    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    /** Downloads and install answers under way end inside the test (EventBus's main poster outlives it). */
    @After
    public void settle() throws Exception {
        LocalBackend.settle();
    }

    /** An upgrade push asks MainService for the config; the server's update opens the screen, which downloads it and hands it to the installer. */
    @Test
    public void checkUpdateFindsTheServersUpdateAndInstallsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        admin("release");
        try {
            app.startService(new Intent(app, MainService.class).setAction("ACTION_GET_CONFIGER")
                    .putExtra("ACTION_GET_CONFIGER_TYPE", "ACTION_UPDATE_APPLICATION"));
            AtomicReference<Intent> started = new AtomicReference<>();
            assertTrue(LocalBackend.await(() -> {
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && UpgradeActivity.class.getName().equals(next.getComponent().getClassName())) started.set(next);
                return started.get() != null;
            }, 8000));
            UpgradeActivity screen = Robolectric.buildActivity(UpgradeActivity.class, started.get()).setup().get();
            assertEquals("2.0.0", ((TextView) screen.findViewById(R.id.act_upgrade_net_latest_version)).getText().toString());

            PackageInstaller installer = installer(app);
            screen.findViewById(R.id.act_upgrade_status_update_ok).performClick();
            assertTrue(LocalBackend.await(() -> !installer.getAllSessions().isEmpty(), 8000));
        } finally {
            admin("release?on=0");
        }
    }

    /** A downloaded file whose MD5 matches in either case is installed at once; one that doesn't is deleted and downloaded again. */
    @Test
    public void theMd5CheckDecidesWhetherAFileIsKept() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        File apk = downloaded(app, "an update");
        ConfigBean.UpdateBean update = update("0", DigestUtils.fileMd5(apk.getAbsolutePath()).toUpperCase());
        UpgradeActivity screen = start(update).get();
        PackageInstaller installer = installer(app);
        screen.findViewById(R.id.act_upgrade_status_update_ok).performClick();
        assertTrue(LocalBackend.await(() -> !installer.getAllSessions().isEmpty(), 10000));

        update.fileMd5 = "00000000000000000000000000000000";
        int sessions = installer.getAllSessions().size();
        screen = start(update).get();
        screen.findViewById(R.id.act_upgrade_status_update_ok).performClick();
        assertEquals(app.getString(R.string.act_upgrade_updating_uploading),
                ((TextView) screen.findViewById(R.id.act_upgrade_status_change_tv)).getText().toString());
        // The wrong file gave way to the server's package (a zip), and nothing went to the installer.
        assertTrue(LocalBackend.await(() -> apk.length() > 2 && startsWithZip(apk), 30000));
        assertEquals(sessions, installer.getAllSessions().size());
    }

    /**
     * The installer, taken before the app's install thread asks for it: Robolectric makes it lazily, unsynchronized,
     * so two threads asking at once get two installers, each with its own sessions.
     */
    private static PackageInstaller installer(Application app) {
        return app.getPackageManager().getPackageInstaller();
    }

    /** The system's installer refuses a package that is no APK: the screen says the update failed and offers it again. */
    @Test
    @Config(shadows = tv.Devices.Installer.class)
    public void theInstallersRefusalShowsUpdateFailed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        File apk = downloaded(app, "no archive");
        UpgradeActivity screen = start(update("0", DigestUtils.fileMd5(apk.getAbsolutePath()))).get();
        screen.findViewById(R.id.act_upgrade_status_update_ok).performClick();
        TextView status = screen.findViewById(R.id.act_upgrade_status_change_tv);
        assertTrue(String.valueOf(status.getText()), LocalBackend.await(() -> app.getString(R.string.act_upgrade_update_faile).contentEquals(status.getText()), 5000));
        assertEquals(app.getString(R.string.act_upgrade_update_again),
                ((TextView) screen.findViewById(R.id.act_upgrade_status_update_ok)).getText().toString());
    }

    /** Back leaves an ordinary update but not a forced one, whose "next time" button exits the app instead. */
    @Test
    public void aForcedUpdateKeepsBack() {
        UpgradeActivity forced = start(update("1", "x")).get();
        forced.onBackPressed();
        assertFalse(forced.isFinishing());
        assertEquals(forced.getString(R.string.btn_set_exit_app),
                ((TextView) forced.findViewById(R.id.act_upgrade_update_nexttime)).getText().toString());

        UpgradeActivity ordinary = start(update("0", "x")).get();
        ordinary.onBackPressed();
        assertTrue(ordinary.isFinishing());
    }

    /** A forced update whose download fails offers its exit button again beside "update again". */
    @Test
    public void aForcedUpdateWhoseDownloadFailsCanStillBeLeft() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConfigBean.UpdateBean update = update("1", "x");
        update.downloadAddress = System.getProperty("karaoke.server") + "ott/apk/missing.apk";
        UpgradeActivity screen = start(update).get();
        screen.findViewById(R.id.act_upgrade_status_update_ok).performClick();
        TextView status = screen.findViewById(R.id.act_upgrade_status_change_tv);
        assertTrue(LocalBackend.await(() -> screen.getString(R.string.act_upgrade_update_faile).contentEquals(status.getText()), 10000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.act_upgrade_update_nexttime).getVisibility());
    }

    /** The update as an earlier download left it in the update folder. */
    private static File downloaded(Application app, String content) throws java.io.IOException {
        File apk = new File(FileUtils.getStoragePath(app, "/AcmeBox/update/") + "Acme2.0.0.apk");
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(content.getBytes());
        }
        return apk;
    }

    private static boolean startsWithZip(File file) {
        try (InputStream in = new java.io.FileInputStream(file)) {
            return in.read() == 'P' && in.read() == 'K';
        } catch (Exception e) {
            return false;
        }
    }

    private static ConfigBean.UpdateBean update(String force, String md5) {
        ConfigBean.UpdateBean update = new ConfigBean.UpdateBean();
        update.version = "2.0.0";
        update.forceUpdate = force;
        update.fileMd5 = md5;
        update.fileSize = 9;
        update.isAppUpdate = true;
        update.downloadAddress = System.getProperty("karaoke.server") + "ott/apk/update-2.0.0.apk";
        return update;
    }

    private static ActivityController<UpgradeActivity> start(ConfigBean.UpdateBean update) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpgradeActivity.class).putExtra("update", update);
        return Robolectric.buildActivity(UpgradeActivity.class, intent).setup();
    }

    private static void admin(String what) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("karaoke.server") + "admin/" + what).openConnection();
        c.setRequestMethod("POST");
        try (InputStream in = c.getInputStream()) {
            in.readAllBytes();
        }
    }
}
