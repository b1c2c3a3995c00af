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

    /** Marks the newest QR code of this kind ("login", "mix") scanned, as a person scanning it would; false if none. */
    public static boolean scan(String kind) throws java.io.IOException {
        String uuid = null;
        for (String line : admin("GET", "admin/codes").split("\n")) {
            if (line.startsWith(kind + " ")) uuid = line.split(" ")[1];
        }
        return uuid != null && admin("POST", "admin/scan?uuid=" + uuid).startsWith("signed in");
    }

    /** A request to the local server's admin (GET admin/codes, POST admin/scan?uuid=..). */
    public static String admin(String method, String path) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL(System.getProperty("karaoke.server") + path).openConnection();
        c.setRequestMethod(method);
        try (java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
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
