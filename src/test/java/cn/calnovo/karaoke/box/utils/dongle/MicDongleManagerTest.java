/*
 * Drives the mic dongle path with the dongle connection and the equalizer and bass boost effects
 * shadowed by tv.Devices. A member's song plays, the device info receiver is set up, a dongle is
 * attached, and the test waits for RecorderManager to enter dongle mode. TvOutput captures the
 * lines these shadows and the player print, so each value sent to the dongle is checked as a
 * "dongle: ..." line. The main screen is closed after each test.
 */
package cn.calnovo.karaoke.box.utils.dongle;

import android.view.KeyEvent;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.TvOutput;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.dialog.recorder.RecorderDialogControllerTest;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.device.RecorderManager;
import cn.calnovo.karaoke.box.fragment.EffectFragment;
import cn.calnovo.karaoke.box.fragment.SettingsFragmentTest;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.DeviceInfo;
import tv.Devices;

import static cn.calnovo.karaoke.box.dialog.recorder.RecorderDialogControllerTest.playingSongOfAMember;
import static cn.calnovo.karaoke.box.dialog.recorder.RecorderDialogControllerTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * These shadows replace the real dongle connection and audio effects for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {Devices.DongleConnection.class, Devices.EffectEqualizer.class, Devices.EffectBassBoost.class})
public class MicDongleManagerTest {
    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    @After
    public void finish() throws Exception {
        RecorderDialogControllerTest.closeMain();
    }

    /**
     * A dongle plugged in is found, shakes hands ("CALNOVO", answered 02 01) and gets the stored settings; the player's
     * effect dialog then sets its reverb, and the settings page (Settings' effect tile) shows what the dialog stored.
     */
    @Test
    public void attachedDongleIsFoundAndItsReverbIsSet() throws Exception {
        MainActivity activity = playingSongOfAMember();
        DeviceInfo.getInstance().initDeviceInfo(activity); // as the splash does: the USB receiver
        // Capture starts before the dongle is attached, so the settings sent right after the
        // handshake are recorded.
        TvOutput.capture();
        Devices.attachDongle(RuntimeEnvironment.getApplication());
        assertTrue(LocalBackend.await(() -> RecorderManager.getInstance().isDongleMode(), 8000));
        // The protocol version read back after the handshake must be 2.
        assertEquals(2, MicDongleManager.getInstance().getProtocolVersion());
        // The stored settings (voice 8, reverb 2, output 1) arrive after dongle mode is reached,
        // so they are awaited rather than checked at once.
        assertTrue(LocalBackend.await(() -> TvOutput.printed("dongle: voice 8") && TvOutput.printed("dongle: reverb 2")
                && TvOutput.printed("dongle: output 1"), 3000));

        // Opens the player's effect dialog through the same handler the control bar's effect
        // button uses; it returns true when the click is handled.
        assertTrue(AppSettings.getInstance().handleControlClick(activity, R.string.videoplay_controllay_effect, null));
        assertTrue(LocalBackend.await(() -> view(activity, R.id.revb_ratio_sb) != null, 3000));
        SeekBar reverb = view(activity, R.id.revb_ratio_sb);
        // One right press moves reverb from the stored 2 to 3, and the new value is sent at once,
        // so it is checked without waiting.
        reverb.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(TvOutput.printed("dongle: reverb 3"));
        // the music bar is the song's volume, never its pitch (VolumeManager)
        SeekBar music = view(activity, R.id.music_value_sb);
        music.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // The sent volume is progress / 100; for example, progress 95 is printed as "player:
        // volume 0.95 0.95" for both channels. After a left press it must be below 1.
        float volume = music.getProgress() / 100f;
        assertTrue(volume < 1 && TvOutput.printed("player: volume " + volume + " " + volume));
        // The same value must not also have gone out as a pitch change.
        assertFalse(TvOutput.printed("player: pitch " + volume));

        SettingsFragmentTest.clickTile(activity, R.string.effect_set);
        // The settings page's reverb bar must show 3, the value the dialog stored, not the
        // starting 2.
        assertTrue(LocalBackend.await(() -> activity.currentFragment instanceof EffectFragment && activity.findViewById(R.id.revb_ratio_sb) != null
                && ((SeekBar) activity.findViewById(R.id.revb_ratio_sb)).getProgress() == 3, 3000));
    }

    /** Values out of the dongle's ranges (reverb 0..4, voice 0..15) are not sent. */
    @Test
    public void outOfRangeSettingsAreNotSent() throws Exception {
        DeviceInfo.getInstance().initDeviceInfo(playingSongOfAMember());
        Devices.attachDongle(RuntimeEnvironment.getApplication());
        assertTrue(LocalBackend.await(() -> RecorderManager.getInstance().isDongleMode(), 8000));
        // Capture starts after dongle mode here, so the handshake's own "voice 8" and "reverb 2"
        // lines are not in the output checked below.
        TvOutput.capture();
        // 5 is one above reverb's top of 4, and 16 is one above voice's top of 15. Sending 15 is
        // the edge case that must still go out, which shows the voice channel itself works and
        // only the out-of-range value is held back.
        MicDongleManager.getInstance().setReverb(5);
        MicDongleManager.getInstance().setVoice(16);
        MicDongleManager.getInstance().setVoice(15);
        assertFalse(TvOutput.printed("dongle: reverb 5"));
        assertFalse(TvOutput.printed("dongle: voice 16"));
        assertTrue(TvOutput.printed("dongle: voice 15"));
    }
}
