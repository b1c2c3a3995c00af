package cn.calnovo.karaoke.box.dialog.contenter.impl;

import android.view.KeyEvent;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.TvOutput;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.dialog.recorder.RecorderDialogControllerTest;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.fragment.MediaEffectFragment;
import cn.calnovo.karaoke.box.fragment.SettingsFragmentTest;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import tv.Devices;

import static cn.calnovo.karaoke.box.dialog.recorder.RecorderDialogControllerTest.playingSongOfAMember;
import static cn.calnovo.karaoke.box.dialog.recorder.RecorderDialogControllerTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {Devices.DongleConnection.class, Devices.EffectEqualizer.class, Devices.EffectBassBoost.class})
public class MediaEffectUniversalContenterTest {
    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    @After
    public void finish() throws Exception {
        RecorderDialogControllerTest.closeMain();
    }

    /** The bar's effect button opens the dialog; its pitch and volume bars reach the playing song (issue 8, J12). */
    @Test
    public void effectDialogSetsPitchAndVolumeOfThePlayer() throws Exception {
        MainActivity activity = playingSongOfAMember();
        TvOutput.capture();
        assertTrue(AppSettings.getInstance().handleControlClick(activity, R.string.videoplay_controllay_effect, null));
        assertTrue(LocalBackend.await(() -> view(activity, R.id.fragment_effect_sb_modulation) != null, 3000));

        SeekBar pitch = view(activity, R.id.fragment_effect_sb_modulation);
        assertEquals(5, pitch.getProgress());
        pitch.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(TvOutput.printed("player: pitch 1.1"));
        assertEquals("1.1", PreferenceStore.getInstance().getString("PITCH", "1.0"));

        SeekBar volume = view(activity, R.id.fragment_effect_sb_volume);
        volume.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(TvOutput.printed("player: volume 0.99 0.99"));
        assertFalse(TvOutput.printed("player: pitch 0.99"));
    }

    /** Settings' effect tile opens the effect page; its pitch bar reaches the playing song (issue 8, J12). */
    @Test
    public void settingsEffectPageSetsPitchOfThePlayer() throws Exception {
        MainActivity activity = playingSongOfAMember();
        SettingsFragmentTest.clickTile(activity, R.string.effect_set);
        assertTrue(LocalBackend.await(() -> activity.currentFragment instanceof MediaEffectFragment
                && activity.findViewById(R.id.fragment_effect_sb_modulation) != null, 3000));
        TvOutput.capture();
        SeekBar pitch = activity.findViewById(R.id.fragment_effect_sb_modulation);
        pitch.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(TvOutput.printed("player: pitch 0.92"));
        assertEquals("0.92", PreferenceStore.getInstance().getString("PITCH", "1.0"));
    }
}
