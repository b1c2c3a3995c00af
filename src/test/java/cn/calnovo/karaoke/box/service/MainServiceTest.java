/*
 * Exercises MainService's start actions against the local backend: package-install broadcasts, the
 * home-key exit, device registration and its retry, the network check that swaps the server
 * address, and the user fetch. Each test registers the test instance on EventBus, starts the
 * service through Robolectric, and polls with LocalBackend.await until a subscriber has set a
 * volatile field. The @After step unregisters the instance and resets RxJavaPlugins, so a
 * test-clock scheduler set by one test does not carry into the next.
 */
package cn.calnovo.karaoke.box.service;

import android.content.Intent;
import android.net.Uri;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.TimeUnit;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.api.ApiUrls;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import cn.calnovo.karaoke.box.model.event.EventDeviceRegistered;
import cn.calnovo.karaoke.box.model.event.EventInstallState;
import cn.calnovo.karaoke.box.model.event.EventNetwork;
import cn.calnovo.karaoke.box.model.event.EventUserInfo;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import cn.calnovo.karaoke.box.utils.DeviceInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainServiceTest {
    /**
     * These fields are volatile because subscribers may set them off the test thread while await's
     * condition reads them.
     */
    private volatile boolean registered;

    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    private volatile String installed;

    @Subscribe
    public void onInstall(EventInstallState event) {
        // The assertion expects state to carry the intent action, joined to the package name with
        // a space.
        installed = event.state + " " + event.packageName;
    }

    /** Package broadcasts reach no manifest receiver on API 26+: the service registers one at run time. */
    @Test
    public void anInstalledPackageIsPostedThroughTheRuntimeReceiver() throws Exception {
        EventBus.getDefault().register(this);
        Robolectric.buildService(MainService.class).create();
        // Sent as an implicit broadcast after create(), so only a receiver the service registered
        // at run time can catch it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
        assertTrue(LocalBackend.await(() -> (Intent.ACTION_PACKAGE_ADDED + " com.example.app").equals(installed), 3000));
    }

    /**
     * The home key closes the app when it is not the launcher: the system receiver the service registers exits it,
     * stopping the service and ending the process. The JVM's exit is refused here.
     */
    @Test
    @SuppressWarnings("removal")
    public void theHomeKeyExitsTheApp() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(MainService.class).create();
        Integer[] exitStatus = {null};
        SecurityManager system = System.getSecurityManager();
        // checkPermission allows everything, so installing and later restoring managers works.
        // checkExit records the status and throws, so System.exit returns control instead of
        // ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("the test's JVM stays");
            }
        });
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
            assertTrue(LocalBackend.await(() -> exitStatus[0] != null, 3000));
        } finally {
            // Restored in finally so that a failed assertion does not leave the refusing manager
            // installed for later tests.
            System.setSecurityManager(system);
        }
        assertEquals(Integer.valueOf(0), exitStatus[0]);
        // Exit status 0, the process kill and the stopped service together show that the full exit
        // ran.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Subscribe
    public void onEvent(EventDeviceRegistered event) {
        registered = true;
    }

    private volatile boolean serverReplaced;

    @Subscribe
    public void onEvent(EventNetwork event) {
        // The OR-assignment keeps the flag true once any event has reported a dynamic URL.
        serverReplaced |= event.dynamicUrl;
    }

    private volatile boolean userFetched;

    @Subscribe
    public void onEvent(EventUserInfo event) {
        userFetched |= event.mEventType == 20;
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
        RxJavaPlugins.reset();
    }

    @Test
    public void registerDeviceStoresTheServersSerialAndPostsTheEvent() throws Exception {
        EventBus.getDefault().register(this);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainService.class).setAction("ACTION_REGISTER_DEVICE");
        Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);

        assertTrue(LocalBackend.await(() -> registered, 15000));
        // The serial the server assigns is stored and starts with SN, and the assertion message
        // shows the serial if it does not.
        assertTrue(DeviceInfo.getInstance().getSn(), DeviceInfo.getInstance().getSn().startsWith("SN"));
    }

    /** Registration is tried again 20 s after a failed attempt (the server was unreachable). */
    @Test
    public void aFailedRegistrationIsTriedAgainTwentySecondsLater() throws Exception {
        EventBus.getDefault().register(this);
        TestScheduler clock = new TestScheduler();
        // Routing the computation scheduler to a TestScheduler means the retry delay passes only
        // when the test advances the clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        String server = ApiUrls.ottBaseUrl;
        ApiUrls.ottBaseUrl = "http://127.0.0.1:1/ott/"; // nothing listens there
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainService.class).setAction("ACTION_REGISTER_DEVICE");
            Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
            // Runs the work due at time zero, so the first attempt goes out to the port where
            // nothing listens, and the 1.5 s pause lets it fail.
            clock.triggerActions();
            LocalBackend.await(() -> false, 1500);
        } finally {
            // The real base URL is back before the clock moves, so the retry reaches the local
            // backend.
            ApiUrls.ottBaseUrl = server;
        }
        // At 19 s nothing has registered yet, and one more second reaches 20 s, when the retry
        // succeeds.
        clock.advanceTimeBy(19, TimeUnit.SECONDS);
        assertFalse(LocalBackend.await(() -> registered, 1000));
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        assertTrue(LocalBackend.await(() -> registered, 10000));
    }

    /** The network watch: when deviceNet/blank does not answer, dns/v2/point gives the address to use instead. */
    @Test
    public void anUnreachableServerIsReplacedByTheAddressDnsPointGives() throws Exception {
        EventBus.getDefault().register(this);
        String server = ApiUrls.ottBaseUrl;
        ApiUrls.ottBaseUrl = "http://127.0.0.1:1/ott/"; // nothing listens there
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainService.class).setAction("ACTION_CHECK_NETWORK");
        Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
        assertTrue(LocalBackend.await(() -> serverReplaced, 15000));
        // The address the service switched to equals the one saved before, so the static ends
        // where it began for later tests.
        assertEquals(server, ApiUrls.ottBaseUrl);
    }

    /** ACTION_GETUSER fetches the user and its member state, and tells the app. */
    @Test
    public void getUserStoresTheUserAndPostsIt() throws Exception {
        EventBus.getDefault().register(this);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainService.class).setAction("ACTION_GETUSER");
        Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
        assertTrue(LocalBackend.await(() -> userFetched, 10000));
        assertFalse(UserInfoManager.getInstance().isVip());
    }
}
