package cn.calnovo.karaoke.box.utils;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.Screens;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.fragment.MusicListPlayFragment;
import cn.calnovo.karaoke.box.player.advise.PlayDispatcherType;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.player.core.PlayerManagerTest;
import cn.calnovo.karaoke.box.push.PushDispatcherTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Its own class: the cooldown counts from the last ambience play in this process (none yet when a test starts). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AmbienceManagerTest {
    private static final String QUESTION = "确定进入氛围模式？";

    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    @After
    public void finish() throws Exception {
        new PlayerManagerTest().finish();
    }

    /**
     * The player's ten-minute check with a rank kept from an earlier ambience: it asks the member; Cancel forgets
     * the rank and the carousel plays on. With a rank kept again it asks once (not again while the question shows),
     * and OK plays the rank's list as the ambience queue. Leaving that with Back starts the ten-minute cooldown: the
     * carousel plays, the rank stays kept, and the next check asks nothing.
     */
    @Test
    public void tenMinuteCheckAsksOnceOutsideTheCooldown() throws Exception {
        AmbienceManager.saveAmbienceRank(1, "L4", "对唱精选");
        MainActivity main = PushDispatcherTest.startAsMember();
        PlayerManager pm = PlayerManager.getInstance();

        tenMinutes();
        assertEquals(1, questions());
        Screens.inDialogs("Cancel").performClick();
        assertTrue(LocalBackend.await(() -> pm.getDispatcherType() == PlayDispatcherType.LOOP && pm.isPlaying(), 8000));
        assertFalse(AmbienceManager.isAmbienceActive());

        AmbienceManager.saveAmbienceRank(1, "L4", "对唱精选");
        tenMinutes();
        tenMinutes();
        assertEquals(2, questions());
        Screens.inDialogs("OK").performClick();
        assertTrue(LocalBackend.await(() -> main.getCurrentFragment() instanceof MusicListPlayFragment
                && pm.getDispatcherType() == PlayDispatcherType.SongList && pm.isPlaying()
                && "100032".equals(pm.getCurrentMusicInfo().getSerialNo()), 15000));

        LocalBackend.await(() -> false, 1000); // the player drops a play within 1 s of the last
        Screens.press(main, KeyEvent.KEYCODE_BACK);
        assertTrue(LocalBackend.await(() -> Screens.dialogShows("确定退出氛围模式吗？"), 3000));
        Screens.inDialogs("OK").performClick();
        assertTrue(LocalBackend.await(() -> !(main.getCurrentFragment() instanceof MusicListPlayFragment)
                && pm.getDispatcherType() == PlayDispatcherType.LOOP && pm.isPlaying(), 8000));
        assertTrue(AmbienceManager.isAmbienceActive());
        tenMinutes();
        assertEquals(2, questions());
    }

    /** Ten minutes of the box's clock, in steps, so network answers and the player's events come in between. */
    private static void tenMinutes() {
        for (int i = 0; i < 60; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** How many times the question to enter ambience was shown. */
    private static int questions() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (Screens.contains(dialog.getWindow().getDecorView(), QUESTION)) count++;
        }
        return count;
    }
}
