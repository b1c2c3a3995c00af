/*
 * Tests the music downloader through EventBus. The test instance subscribes to EventDownloadState
 * and keeps the latest state with downStatus 3 or -1, which the tests take as success and failure.
 * Songs are ordered by posting EventOrderSong after PlayerManagerTest.startSignedIn. The failure
 * test switches the backend's media answer to 404 through an admin request and restores it in
 * finally. finish unregisters the subscriber and reuses PlayerManagerTest's teardown.
 */
package cn.calnovo.karaoke.box.downloader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.model.event.EventDownloadState;
import cn.calnovo.karaoke.box.model.event.EventOrderSong;
import cn.calnovo.karaoke.box.storage.MusicFileManager;

import cn.calnovo.karaoke.box.player.core.PlayerManagerTest;

import static cn.calnovo.karaoke.box.player.core.PlayerManagerTest.song;
import static cn.calnovo.karaoke.box.player.core.PlayerManagerTest.startSignedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MusicDownloadManagerTest {
    /**
     * Volatile because the subscriber may set it on the thread that posts the event, while the
     * await condition reads it elsewhere.
     */
    private volatile EventDownloadState done;

    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    @Subscribe
    public void onState(EventDownloadState state) {
        // Intermediate download states are ignored, so done only ever holds a finished or failed
        // state.
        if (state.downStatus == 3 || state.downStatus == -1) done = state;
    }

    @After
    public void finish() throws Exception {
        EventBus.getDefault().unregister(this);
        // A new PlayerManagerTest instance is made only to run its teardown, which closes what
        // startSignedIn opened.
        new PlayerManagerTest().finish();
    }

    /** An ordered song is downloaded to a local file, which the player then plays from. */
    @Test
    public void anOrderedSongDownloadsToALocalFile() throws Exception {
        startSignedIn();
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new EventOrderSong(EventOrderSong.OrderType.DEFAULT, song("100008", "月光慢慢")));

        assertTrue(LocalBackend.await(() -> done != null, 8000));
        assertEquals(3, done.downStatus);
        String path = MusicFileManager.getInstance().getPlayPath("100008");
        // The file must be the full 64 × 1024 = 65,536 bytes, not a partly written download.
        assertEquals(64 * 1024, new File(path).length()); // the whole file the server serves
    }

    /** A song whose download fails leaves the queue, so the song ordered after it still downloads. */
    @Test
    public void aFailedDownloadDoesNotHoldUpTheNextSong() throws Exception {
        startSignedIn();
        EventBus.getDefault().register(this);
        LocalBackend.admin("POST", "admin/media?status=404");
        try {
            EventBus.getDefault().post(new EventOrderSong(EventOrderSong.OrderType.DEFAULT, song("100026", "午后阳光")));
            assertTrue(LocalBackend.await(() -> done != null, 8000));
            assertEquals(-1, done.downStatus);
        } finally {
            // Restoring status 0 in finally keeps a failed assertion from leaving later tests with
            // a refusing media server.
            LocalBackend.admin("POST", "admin/media?status=0");
        }
        // Clearing done makes the next wait need a fresh event. The musicId check also keeps a
        // late state of the failed song from passing.
        done = null;
        EventBus.getDefault().post(new EventOrderSong(EventOrderSong.OrderType.DEFAULT, song("100008", "月光慢慢")));
        assertTrue(LocalBackend.await(() -> done != null && "100008".equals(done.musicId), 8000));
        assertEquals(3, done.downStatus);
    }
}
