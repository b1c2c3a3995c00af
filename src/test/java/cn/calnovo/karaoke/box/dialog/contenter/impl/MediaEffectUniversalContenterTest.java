/*
 * Tests the sound effect controls while a member's song is playing, on a landscape TV-sized screen
 * with the dongle, equalizer and bass boost classes replaced by test shadows. Two paths lead to
 * the controls: the player bar's effect button, which opens a dialog, and the effect tile in
 * settings. Key presses move the pitch, volume and equalizer bars. TvOutput's printed lines show
 * what reached the player and the effect engine, and the stored PITCH preference shows what was
 * saved. After each test the main screen is closed. A helper redraws a bar to read where its thumb
 * lies.
 */
package cn.calnovo.karaoke.box.dialog.contenter.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import cn.calnovo.karaoke.box.Screens;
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

/**
 * The qualifiers give a 960x540 dp landscape television screen, so layouts are measured at the
 * box's size.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = {Devices.DongleConnection.class, Devices.EffectEqualizer.class, Devices.EffectBassBoost.class})
public class MediaEffectUniversalContenterTest {
    // The backend starts once for the class and is shared by every test.
    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    @After
    public void finish() throws Exception {
        // Closes the main screen each test opened, so the next test begins a fresh playback.
        RecorderDialogControllerTest.closeMain();
    }

    /** The bar's effect button opens the dialog; its pitch and volume bars reach the playing song. */
    @Test
    public void effectDialogSetsPitchAndVolumeOfThePlayer() throws Exception {
        // Returns the main screen with a member's song already playing, so the effect changes have
        // a player to reach.
        MainActivity activity = playingSongOfAMember();
        // Capture starts before the key press so the printed checks can see the player lines it
        // causes.
        TvOutput.capture();
        // Uses the same handler as a tap on the bar's effect button; true means the control was
        // handled.
        assertTrue(AppSettings.getInstance().handleControlClick(activity, R.string.videoplay_controllay_effect, null));
        assertTrue(LocalBackend.await(() -> view(activity, R.id.fragment_effect_sb_modulation) != null, 3000));

        SeekBar pitch = view(activity, R.id.fragment_effect_sb_modulation);
        // The pitch bar starts at progress 5; one step right gives a pitch of 1.1, which is both
        // sent to the player and stored as the string "1.1".
        assertEquals(5, pitch.getProgress());
        pitch.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(TvOutput.printed("player: pitch 1.1"));
        assertEquals("1.1", PreferenceStore.getInstance().getString("PITCH", "1.0"));

        SeekBar volume = view(activity, R.id.fragment_effect_sb_volume);
        volume.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // One step left on volume sends 0.99 for both channels.
        assertTrue(TvOutput.printed("player: volume 0.99 0.99"));
        // The volume change must not also reach the pitch setter.
        assertFalse(TvOutput.printed("player: pitch 0.99"));
    }

    /**
     * Settings' effect page: the equalizer's bands stand upright; Up on the first (focused) raises its level, which the
     * effect engine gets, and the thumb goes up with it.
     */
    @Test
    public void settingsEffectBandsStandUprightAndUpRaisesTheLevel() throws Exception {
        MainActivity activity = playingSongOfAMember();
        SettingsFragmentTest.clickTile(activity, R.string.effect_set);
        // The wait needs the first band focused, because the Up press goes to the focused view.
        assertTrue(LocalBackend.await(() -> activity.findViewById(R.id.sb_equalizer) != null
                && activity.findViewById(R.id.sb_equalizer).isFocused(), 3000));
        SeekBar band = activity.findViewById(R.id.sb_equalizer);
        // Taller than wide means the band is drawn upright.
        assertTrue(band.getHeight() > band.getWidth());
        // The thumb position before the key press, for comparison after it.
        int thumb = drawnThumb(band);
        TvOutput.capture();
        Screens.press(activity, KeyEvent.KEYCODE_DPAD_UP);
        // One Up step gives band 0 a level of 2 dB at the effect engine.
        assertTrue(TvOutput.printed("equalizer: band 0 level 2 dB"));
        // The band keeps focus, and a larger left bound shows the thumb moved after the redraw.
        assertTrue(band.isFocused() && drawnThumb(band) > thumb);
    }

    /**
     * The player bar's effect dialog (as wide as its content): its bands stand upright and have a width to be drawn in;
     * Up on the first (focused) raises its level and the thumb.
     */
    @Test
    public void effectDialogBandsStandUprightAndUpRaisesTheLevel() throws Exception {
        MainActivity activity = playingSongOfAMember();
        assertTrue(AppSettings.getInstance().handleControlClick(activity, R.string.videoplay_controllay_effect, null));
        assertTrue(LocalBackend.await(() -> view(activity, R.id.sb_equalizer) != null && view(activity, R.id.sb_equalizer).isFocused(), 3000));
        SeekBar band = view(activity, R.id.sb_equalizer);
        // The dialog sizes itself to its content, so a zero band width is checked first; a band
        // with no width cannot be drawn.
        assertTrue(band.getWidth() > 0 && band.getHeight() > band.getWidth());
        int thumb = drawnThumb(band);
        TvOutput.capture();
        // The key goes in at the root view and reaches the bar through the focused view, as a real
        // remote press would.
        band.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(TvOutput.printed("equalizer: band 0 level 2 dB"));
        assertTrue(band.isFocused() && drawnThumb(band) > thumb);
    }

    /** Settings' effect tile opens the effect page; its pitch bar reaches the playing song. */
    @Test
    public void settingsEffectPageSetsPitchOfThePlayer() throws Exception {
        MainActivity activity = playingSongOfAMember();
        SettingsFragmentTest.clickTile(activity, R.string.effect_set);
        // Waits for both the effect fragment and its pitch bar before pressing keys.
        assertTrue(LocalBackend.await(() -> activity.currentFragment instanceof MediaEffectFragment
                && activity.findViewById(R.id.fragment_effect_sb_modulation) != null, 3000));
        TvOutput.capture();
        SeekBar pitch = activity.findViewById(R.id.fragment_effect_sb_modulation);
        pitch.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // From the same start, one step left gives 0.92, printed and stored the same way.
        assertTrue(TvOutput.printed("player: pitch 0.92"));
        assertEquals("0.92", PreferenceStore.getInstance().getString("PITCH", "1.0"));
    }

    /** Where the thumb lies along the track once the bar is drawn. */
    private static int drawnThumb(SeekBar bar) {
        // Drawing into a bitmap the bar's size positions the thumb's bounds; Bitmap.createBitmap
        // throws if either size is zero.
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        // The thumb's left edge is its position along the track.
        return bar.getThumb().getBounds().left;
    }
}
