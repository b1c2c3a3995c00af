/*
 * Checks that attaching an HDMI display makes PresentationManager show its presentation on it,
 * that a marquee event updates the music-info line there, and that disabling the manager dismisses
 * it. The test grants permissions, starts MainActivity and adds a Robolectric display, then drives
 * the manager only through EventBus posts and polls with LocalBackend.await.
 */
package cn.calnovo.karaoke.box.presentation;

import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDisplayManager;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.model.event.EventHdmiChange;
import cn.calnovo.karaoke.box.model.event.EventMarquee;
import cn.calnovo.karaoke.box.open.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A second (HDMI) screen shows the presentation, and a marquee reaches it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PresentationManagerTest {
    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    @Test
    public void aSecondScreenShowsThePresentationAndTheMarquee() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition never holds, so this waits the full 2 s and lets the activity finish
        // starting before a display appears.
        LocalBackend.await(() -> false, 2000);
        // The qualifiers give a landscape 960x540 dp xhdpi display as the second screen.
        ShadowDisplayManager.addDisplay("w960dp-h540dp-land-xhdpi");
        EventBus.getDefault().post(new EventHdmiChange());
        assertTrue(LocalBackend.await(() -> PresentationManager.INSTANCE.isShowing(), 5000));

        EventBus.getDefault().post(new EventMarquee("Happy birthday", 15, 1));
        assertTrue(LocalBackend.await(() -> ((TextView) PresentationManager.INSTANCE.getPresentation()
                .findViewById(R.id.tv_music_info)).getText().toString().contains("Happy birthday"), 3000));

        PresentationManager.INSTANCE.setEnabled(activity, false);
        // Checked without waiting, so the dismissal happens inside setEnabled.
        assertEquals(false, PresentationManager.INSTANCE.isShowing());
    }
}
