package cn.calnovo.karaoke.box;

import android.os.Looper;

import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.LocalServer;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the local server (stubs/server) on the port the pom's karaoke.server names, and waiting for answers. */
public final class LocalBackend {
    private static LocalServer server;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        try {
            server = new LocalServer().start(18090);
        } catch (BindException alreadyRunning) {
            // started by an earlier test class (another Robolectric sandbox)
        }
    }

    /** Runs the main looper until the condition holds (network answers arrive on background threads). */
    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
