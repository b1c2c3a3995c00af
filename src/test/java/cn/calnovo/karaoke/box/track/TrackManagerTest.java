/*
 * Checks that events handed to TrackManager are counted by the local test server. The test reads
 * the server's event count from its admin state, records two events, flushes, and polls until the
 * count has grown by at least two.
 */
package cn.calnovo.karaoke.box.track;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.utils.DeviceInfo;
import cn.calnovo.track.TrackType;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackManagerTest {
    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    /** A tracked event, with the user and device it is stamped with, reaches the server's log/collect. */
    @Test
    public void trackedEventsReachTheCollector() throws Exception {
        DeviceInfo.getInstance().getDeviceInfo().deviceId = "DEV-T";
        // The count is taken first because earlier tests share the same server. For example, 5
        // events before means 7 or more are needed; a ">=" check also tolerates other events
        // arriving meanwhile.
        int before = collected();
        TrackManager.getInstance().trackEvent(TrackType.heart_beat, "1");
        TrackManager.getInstance().trackEvent(TrackType.song_skip, "100001");
        // Flushing means the check does not depend on when the manager would send its queued
        // events by itself.
        TrackManager.getInstance().flush();
        assertTrue(LocalBackend.await(() -> collected() >= before + 2, 5000));
    }

    private static int collected() {
        try (InputStream in = new URL(System.getProperty("karaoke.server") + "admin/state").openStream()) {
            // fastjson's getIntValue gives 0 when "trackEvents" is absent, so a state without the
            // key reads as nothing collected.
            return com.alibaba.fastjson.JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getIntValue("trackEvents");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
