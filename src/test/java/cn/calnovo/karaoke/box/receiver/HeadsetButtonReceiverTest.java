/*
 * Drives the headset media-button path end to end: a member's song is already playing, a second
 * song is ordered over EventBus, and KeyEvents are broadcast to HeadsetButtonReceiver to pause,
 * resume and skip. The activity is kept in a field so the @After step can finish it and let the
 * backend settle before the next test. The backend server itself starts once per class.
 */
package cn.calnovo.karaoke.box.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.model.event.EventOrderSong;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import tv.Devices;

import static cn.calnovo.karaoke.box.dialog.recorder.RecorderDialogControllerTest.playingSongOfAMember;
import static org.junit.Assert.assertTrue;

/**
 * The two Devices effect shadows are installed for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {Devices.EffectEqualizer.class, Devices.EffectBassBoost.class})
public class HeadsetButtonReceiverTest {
    private MainActivity activity;

    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    @After
    public void close() throws Exception {
        if (activity != null) activity.finish();
        LocalBackend.settle();
    }

    /** The headset's play/pause key pauses and resumes the song, its next key plays the next ordered one. */
    @Test
    public void headsetKeysPauseResumeAndSkip() throws Exception {
        activity = playingSongOfAMember();
        MusicListInfoBean.MusicInfo next = new MusicListInfoBean.MusicInfo();
        next.setSerialNo("100002");
        next.setName("海边的信");
        next.setNameNorm("海边的信");
        // Ordering 100002 gives the player a next song, which the MEDIA_NEXT press below needs so
        // it has something to skip to.
        EventBus.getDefault().post(new EventOrderSong(EventOrderSong.OrderType.DEFAULT, next));

        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(LocalBackend.await(() -> !PlayerManager.getInstance().isPlaying(), 3000));
        // A second PLAY_PAUSE toggles back, and each press waits up to 3 s for the playing state
        // to flip.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(LocalBackend.await(() -> PlayerManager.getInstance().isPlaying(), 3000));

        // the app refuses a key while the player is still requesting a song ("Operation failed")
        assertTrue(PlayerManager.getInstance().getNextInfo() + " requesting " + PlayerManager.getInstance().requesting,
                LocalBackend.await(() -> PlayerManager.getInstance().getNextInfo() != null && !PlayerManager.getInstance().requesting, 5000));
        // The condition never holds, so this is a plain 1.1 s pause, just past the 1 s window.
        LocalBackend.await(() -> false, 1100); // the player drops a play request within 1 s of the last, as a key function
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        // The skip counts only once the current song is 100002 and playing, within 15 s. The
        // result is asserted after the current serial is read, so a failure message names what is
        // playing.
        boolean skipped = LocalBackend.await(() -> PlayerManager.getInstance().getCurrentMusicInfo() != null
                && "100002".equals(PlayerManager.getInstance().getCurrentMusicInfo().getSerialNo())
                && PlayerManager.getInstance().isPlaying(), 15000);
        MusicListInfoBean.MusicInfo current = PlayerManager.getInstance().getCurrentMusicInfo();
        assertTrue((current == null ? null : current.getSerialNo()) + " playing " + PlayerManager.getInstance().isPlaying(), skipped);
    }

    /** A key as the system delivers it to the registered media-button receiver: down, then up. */
    private static void press(int code) {
        Context app = RuntimeEnvironment.getApplication();
        long now = SystemClock.uptimeMillis();
        // Sends ACTION_DOWN and then ACTION_UP with the same timestamp. The explicit component
        // delivers each one straight to HeadsetButtonReceiver.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, HeadsetButtonReceiver.class))
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, action, code, 0)));
        }
    }
}
