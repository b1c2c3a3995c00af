/*
 * Checks that HomePresenter.loadEpgFrame hands the home pages to EpgCallback.onEpgPagesLoaded
 * twice, first the bundled seed and then the server's frame, with LocalBackend started once for
 * the class. Only that callback records anything; the other callbacks do nothing.
 */
package cn.calnovo.karaoke.box.home;

import com.calnovo.epg.model.BackColorStyle;
import com.calnovo.epg.model.EpgPage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.base.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HomePresenterTest {
    /**
     * Each delivery is appended in arrival order, so index 0 is the first call and index 1 the
     * second.
     */
    private final List<List<? extends EpgPage>> delivered = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    /** The bundled seed (assets/epg/epg.json, which fills "tabs") shows first, then the server's frame ("tabNavs"). */
    @Test
    public void homeFrameShowsTheBundledSeedThenTheServersTabs() throws Exception {
        // The asset must be loaded before loadEpgFrame so the seed is there for the first
        // delivery.
        AppSettings.getInstance().loadEpgAsset(RuntimeEnvironment.getApplication());
        new HomePresenter(new EpgCallback() {
            @Override public void onPagesLoaded() { }
            @Override public void onBackgroundChanged(String backgroundImage, BackColorStyle backColorStyle) { }
            @Override public void onEpgPagesLoaded(List<? extends EpgPage> pages) { delivered.add(pages); }
            @Override public void onPagesLoadFailed() { }
            @Override public void onPageUpdated(EpgPage page) { }
            @Override public void onMessage(String screenId) { }
        }).loadEpgFrame();

        // Waits up to 15 s for exactly two deliveries; a later third one would not fail the test.
        assertTrue(LocalBackend.await(() -> delivered.size() == 2, 15000));
        assertEquals("t1", delivered.get(0).get(0).getId());
        assertEquals(2, delivered.get(1).size());
    }
}
