package cn.calnovo.karaoke.box;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.BindException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.LocalServer;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the local server (stubs/server) on the port the pom's karaoke.server names, and waiting for answers. */
public final class LocalBackend {
    private static LocalServer server;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static Object application;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        try {
            server = new LocalServer().start(java.net.URI.create(System.getProperty("karaoke.server")).getPort());
        } catch (BindException alreadyRunning) {
            // started by an earlier test class (another Robolectric sandbox)
        }
    }

    /**
     * Runs the main looper, and the services the app starts (as the system would), until the condition holds
     * (network answers arrive on background threads).
     */
    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        if (application != RuntimeEnvironment.getApplication()) {
            services.clear(); // a new test, a new application
            application = RuntimeEnvironment.getApplication();
        }
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                String name = started.getComponent().getClassName();
                try {
                    ServiceController<? extends Service> service = services.get(name);
                    if (service == null) {
                        services.put(name, service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create());
                    }
                    service.withIntent(started).startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
