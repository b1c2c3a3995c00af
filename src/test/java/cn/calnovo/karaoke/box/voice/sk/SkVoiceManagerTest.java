/*
 * Covers voice results reaching the app in two ways. First, as the "voiceResult" extra of an
 * Intent to VoiceServiceCalnovo, which opens or refreshes the search screen with the spoken words.
 * Second, passed straight to SkVoiceManager.handle, whose output is checked as EventBus events
 * recorded by this test object's subscribers. A result is a JSON array of objects with "intent"
 * and "params". This object is unregistered from EventBus after each test.
 */
package cn.calnovo.karaoke.box.voice.sk;

import android.content.Intent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.Screens;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.fragment.MusicSearchFragment;
import cn.calnovo.karaoke.box.model.event.EventActorSearch;
import cn.calnovo.karaoke.box.voice.model.MediaSeasonsBean;
import cn.calnovo.karaoke.box.voice.model.TurnPageBean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SkVoiceManagerTest {
    /**
     * Each subscriber appends one string per event, in arrival order, so one list comparison
     * checks both which events were posted and their order.
     */
    private final List<String> events = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /** The assistant hands a song name to the voice service: the search screen opens with it. */
    @Test
    public void aSpokenSongNameOpensTheSearchForIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting two seconds on a condition that is never true lets startup's network answers and
        // looper tasks finish before the voice result arrives.
        LocalBackend.await(() -> false, 2000);

        say("[{\"intent\":\"song\",\"params\":\"海边的信\"}]");
        assertTrue(LocalBackend.await(() -> activity.getCurrentFragment() instanceof MusicSearchFragment, 5000));
        // The spoken words reach the search fragment unchanged, as its "MESSAGE_NS" argument.
        assertEquals("海边的信", activity.getCurrentFragment().getArguments().getString("MESSAGE_NS"));
    }

    /** A second voice search on the open search page shows the second words' songs. */
    @Test
    public void aSecondVoiceSearchOnTheSearchPageShowsItsSongs() throws Exception {
        MainActivity activity = Screens.start(new Intent(), null).get();
        say("[{\"intent\":\"singer\",\"params\":\"林晓风\"}]");
        // The singer search must first list 城市灯火, so that its later absence shows the second
        // search replaced the list rather than adding to it.
        assertTrue(LocalBackend.await(() -> activity.getCurrentFragment() instanceof MusicSearchFragment
                && Screens.contains(activity.getCurrentFragment().getView(), "城市灯火"), 8000));
        say("[{\"intent\":\"song\",\"params\":\"纸飞机的梦\"}]");
        assertTrue(LocalBackend.await(() -> Screens.contains(activity.getCurrentFragment().getView(), "陈默然")
                && !Screens.contains(activity.getCurrentFragment().getView(), "城市灯火"), 8000));
    }

    /** The assistant hands its result to the voice service. */
    private static void say(String result) {
        // The class name is set along with the action, so the Intent resolves to the voice service
        // inside this app.
        RuntimeEnvironment.getApplication().startService(new Intent("cn.calnovo.karaoke.voiceservice.calnovo")
                .setClassName(RuntimeEnvironment.getApplication(), "cn.calnovo.karaoke.box.service.VoiceServiceCalnovo")
                .putExtra("voiceResult", result));
    }

    @Subscribe
    public void onPage(TurnPageBean event) {
        // Recorded as seasons, then page; for example, a numbered page 3 gives "page true 3", and
        // next gives "page false 1".
        events.add("page " + event.seasons + " " + event.page);
    }

    @Subscribe
    public void onSelect(MediaSeasonsBean event) {
        events.add("select " + event.position + " " + event.topPlay);
    }

    @Subscribe
    public void onSinger(EventActorSearch event) {
        events.add("singer");
    }

    /** Intents page (next, previous, a number), select (from 1) and singer; the rest is ignored. */
    @Test
    public void intentsBecomeTheEventsTheListsHandle() {
        EventBus.getDefault().register(this);
        SkVoiceManager voice = SkVoiceManager.getInstance();
        // By the expected list, next posts page false 1 and previous posts false -1. A number
        // posts true with that number, and "later" posts nothing.
        voice.handle("[{\"intent\":\"page\",\"params\":\"next\"}]");
        voice.handle("[{\"intent\":\"page\",\"params\":\"previous\"}]");
        voice.handle("[{\"intent\":\"page\",\"params\":\"3\"}]");
        voice.handle("[{\"intent\":\"page\",\"params\":\"later\"}]");
        // "2" with topPlay true becomes position 2 with topPlay true. "0" posts nothing, since
        // selection counts from 1.
        voice.handle("[{\"intent\":\"select\",\"params\":\"2\",\"topPlay\":true}]");
        voice.handle("[{\"intent\":\"select\",\"params\":\"0\"}]");
        voice.handle("[{\"intent\":\"singer\",\"params\":\"陈默然\"}]");
        // An unknown intent, text that is not JSON and an empty array must each post nothing and
        // throw nothing, because the test goes on to the final comparison.
        voice.handle("[{\"intent\":\"weather\",\"params\":\"today\"}]");
        voice.handle("not json");
        voice.handle("[]");
        // The singer intent appears only as "singer": no field of EventActorSearch is recorded.
        assertEquals(Arrays.asList("page false 1", "page false -1", "page true 3", "select 2 true", "singer"), events);
    }
}
