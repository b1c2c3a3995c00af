package cn.calnovo.karaoke.box.player.core;

import android.view.KeyEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.Screens;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.model.event.EventKeyFunction;
import cn.calnovo.karaoke.box.model.event.EventOrderSong;
import cn.calnovo.karaoke.box.model.net.UserBean;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.player.advise.PlayDispatcherType;
import cn.calnovo.karaoke.box.player.advise.PlayTrack;
import cn.calnovo.karaoke.box.storage.MusicFileManager;
import cn.calnovo.karaoke.box.utils.UserInfoManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PlayerManagerTest {
    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    /** The main screen of a registered box (ijk player, as the splash sets it) with a signed-in non-member. */
    private static ActivityController<MainActivity> main;

    public static MainActivity startSignedIn() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO");
        android.content.Intent register = new android.content.Intent(RuntimeEnvironment.getApplication(),
                cn.calnovo.karaoke.box.service.MainService.class).setAction("ACTION_REGISTER_DEVICE");
        Robolectric.buildService(cn.calnovo.karaoke.box.service.MainService.class, register).create().startCommand(0, 1);
        assertTrue(LocalBackend.await(() -> cn.calnovo.karaoke.box.utils.DeviceInfo.getInstance().getSn().startsWith("SN"), 15000));
        // the box's storage, and as the splash does: the player type (ijk) and the song storage
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        cn.calnovo.karaoke.box.utils.APPUtils.setPlayerType(RuntimeEnvironment.getApplication(), 2);
        MusicFileManager.getInstance().storageInitial(RuntimeEnvironment.getApplication(), false);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        LocalBackend.await(() -> false, 2000);
        UserBean user = new UserBean();
        user.uuid = "USER-T";
        UserInfoManager.getInstance().updateUser(user);
        // Home's carousel starts; a play request within 1 s (wall clock) of its own would be dropped
        LocalBackend.await(() -> PlayerManager.getInstance().isPlaying(), 8000);
        LocalBackend.await(() -> false, 1100);
        return activity;
    }

    /** Closes the main screen, which releases the player and its queues (static, shared by the tests). */
    @After
    public void finish() throws Exception {
        if (main != null) main.pause().stop().destroy();
        main = null;
        LocalBackend.settle();
    }

    public static MusicListInfoBean.MusicInfo song(String serialNo, String name) {
        MusicListInfoBean.MusicInfo song = new MusicListInfoBean.MusicInfo();
        song.setSerialNo(serialNo);
        song.setName(name);
        song.setNameNorm(name);
        song.setCharge(-1024);
        song.setOrg(1); // as the server lists a song: original on audio track 1, accompaniment on 2
        song.setAcc(2);
        return song;
    }

    /** The ordered song that plays (the carousel may play the same song). */
    private static String current() {
        MusicListInfoBean.MusicInfo info = PlayerManager.getInstance().getCurrentMusicInfo();
        return info == null || PlayerManager.getInstance().getDispatcherType() != PlayDispatcherType.NORMAL ? null : info.getSerialNo();
    }

    /** Orders the songs as the song pages do, and waits until the first plays from the ordered queue. */
    private static void orderAndPlay(MusicListInfoBean.MusicInfo... songs) throws InterruptedException {
        for (MusicListInfoBean.MusicInfo song : songs) {
            EventBus.getDefault().post(new EventOrderSong(EventOrderSong.OrderType.DEFAULT, song));
        }
        String first = songs[0].getSerialNo();
        assertTrue(LocalBackend.await(() -> PlayerManager.getInstance().isPlaying() && first.equals(current()), 8000));
    }

    /** Opens the full-screen player page, as Home's player tile does. */
    private static void openPlayerPage(MainActivity activity) throws InterruptedException {
        activity.openPage(cn.calnovo.karaoke.box.fragment.PlayerFragment.class);
        assertTrue(LocalBackend.await(() -> activity.getCurrentFragment() instanceof cn.calnovo.karaoke.box.fragment.PlayerFragment, 3000));
    }

    /**
     * Two free songs ordered by a signed-in non-member play in turn; OK pauses and resumes, the
     * switch key swaps original and accompaniment, next goes to the second song, and at its end the queue is
     * empty (the carousel takes over) and the history holds both songs.
     */
    @Test
    public void playsTheOrderedSongsToTheEndOfTheQueue() throws Exception {
        startSignedIn();
        PlayerManager pm = PlayerManager.getInstance();

        orderAndPlay(song("100008", "月光慢慢"), song("100026", "午后阳光"));
        int before = pm.getPlayProgress();
        LocalBackend.await(() -> false, 1200);
        assertTrue(pm.getPlayProgress() > before);

        EventBus.getDefault().post(new EventKeyFunction(5));
        assertTrue(LocalBackend.await(() -> !pm.isPlaying(), 2000));
        LocalBackend.await(() -> false, 1000);
        EventBus.getDefault().post(new EventKeyFunction(5));
        assertTrue(LocalBackend.await(pm::isPlaying, 2000));

        LocalBackend.await(() -> false, 1000);
        PlayTrack track = pm.getCurrentTrack();
        int audio = pm.getPlayerState().audioTrackIndex;
        EventBus.getDefault().post(new EventKeyFunction(2));
        assertTrue(LocalBackend.await(() -> pm.getCurrentTrack() != track, 2000));
        assertTrue(pm.getPlayerState().audioTrackIndex != audio);

        LocalBackend.await(() -> false, 1000);
        EventBus.getDefault().post(new EventKeyFunction(1));
        assertTrue(LocalBackend.await(() -> pm.isPlaying() && "100026".equals(current()), 8000));

        // a play request within 1 s (wall clock) of the last one is dropped, and the decoder runs on the faster test clock
        LocalBackend.await(() -> false, 1000);
        pm.seekTo(pm.getDuration() - 2000);
        assertTrue(LocalBackend.await(() -> NormalPlayQueue.getInstance().getPlayList().isEmpty(), 8000));
        PlayHistoryLoader.getInstance().reload(); // as the history page does when it opens
        assertTrue(LocalBackend.await(() -> PlayHistoryLoader.getInstance().getHistory().size() == 2, 5000));
    }

    /**
     * With the system decoder (player type 1, the default): a song played to its end hands over to the next ordered
     * song, and the last one to the carousel.
     */
    @Test
    public void theSystemDecoderHandsOverAtTheSongsEnd() throws Exception {
        startSignedIn();
        cn.calnovo.karaoke.box.utils.APPUtils.setPlayerType(RuntimeEnvironment.getApplication(), 1);
        PlayerManager pm = PlayerManager.getInstance();
        orderAndPlay(song("100008", "月光慢慢"), song("100026", "午后阳光"));
        LocalBackend.await(() -> false, 1000); // a play request within 1 s (wall clock) of the last one is dropped
        pm.seekTo(pm.getDuration() - 2000);
        assertTrue(LocalBackend.await(() -> pm.isPlaying() && "100026".equals(current()), 8000));
        LocalBackend.await(() -> false, 1000);
        pm.seekTo(pm.getDuration() - 2000);
        assertTrue(LocalBackend.await(() -> pm.isPlaying() && pm.getDispatcherType() == PlayDispatcherType.LOOP, 8000));
    }

    /** "Sing now" on a song that is not free, ordered under the song quota, plays it instead of the carousel. */
    @Test
    public void singNowUnderTheSongQuotaPlaysTheSong() throws Exception {
        cn.calnovo.karaoke.box.model.net.ConfigBean.NumberLimit quota = new cn.calnovo.karaoke.box.model.net.ConfigBean.NumberLimit();
        quota.isOpen = true;
        quota.type = 1;
        quota.total = 20;
        cn.calnovo.karaoke.box.utils.NumberLimitManager.getInstance().setNumberLimit(quota);
        startSignedIn();
        MusicListInfoBean.MusicInfo song = song("100001", "晨光小路");
        song.setCharge(0);
        EventBus.getDefault().post(new EventOrderSong(EventOrderSong.OrderType.TOP_PLAY, song));
        assertTrue(LocalBackend.await(() -> PlayerManager.getInstance().isPlaying() && "100001".equals(current()), 8000));
    }

    /** At Home with nothing ordered the carousel (stored songs and the random playbill) plays. */
    @Test
    public void homePlaysTheCarousel() throws Exception {
        startSignedIn();
        PlayerManager pm = PlayerManager.getInstance();
        assertTrue(LocalBackend.await(() -> pm.getDispatcherType() == PlayDispatcherType.LOOP && pm.isPlaying(), 8000));
    }

    /** Once a song has played for 90% of its length the play is reported (music/play/report), not before. */
    @Test
    public void reportsThePlayAtNinetyPercent() throws Exception {
        startSignedIn();
        PlayerManager pm = PlayerManager.getInstance();
        orderAndPlay(song("100008", "月光慢慢"));
        // the played time is counted on the device's clock, 500 ms a tick while the song plays; the song may already
        // have played some seconds (a loaded machine), so it is played up to 200 s of its 240 s by its position
        for (int i = 0; i < 240 && pm.getPlayProgress() < 200000; i++) shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(!reported("100008"));
        for (int i = 0; i < 20; i++) shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(LocalBackend.await(() -> reported("100008"), 3000));
    }

    /** When the server offers the full-screen QR (here always, showTime -1), it shows over a non-member's song. */
    @Test
    public void theServersFullScreenQrShowsOverTheSong() throws Exception {
        LocalBackend.admin("POST", "admin/qr?showTime=-1");
        try {
            MainActivity activity = startSignedIn();
            EventBus.getDefault().post(new EventOrderSong(EventOrderSong.OrderType.DEFAULT, song("100008", "月光慢慢")));
            assertTrue(LocalBackend.await(() -> "100008".equals(current()), 8000));
            android.view.View qr = activity.findViewById(cn.calnovo.karaoke.box.open.R.id.ll_qr_content);
            assertTrue(LocalBackend.await(() -> qr.getVisibility() == android.view.View.VISIBLE, 8000));
        } finally {
            LocalBackend.admin("POST", "admin/qr?showTime=0");
        }
    }

    /**
     * The launch function openVideo opens the plain video page, which plays the URL and marks the main player
     * paused. (That the main player then stays paused is not asserted: it keeps playing here, see the report.)
     */
    @Test
    public void openVideoPlaysTheUrlAndPausesThePlayer() throws Exception {
        startSignedIn();
        PlayerManager pm = PlayerManager.getInstance();
        assertTrue(LocalBackend.await(pm::isPlaying, 8000));
        String url = System.getProperty("karaoke.server") + "ott/media/clip.mp4";
        android.content.Intent open = new android.content.Intent().putExtra("data", "{\"version\":0,\"function\":\"openVideo\","
                + "\"data\":\"{\\\"pageCode\\\":\\\"VIDEO\\\",\\\"title\\\":\\\"Clip\\\",\\\"url\\\":\\\"" + url + "\\\"}\"}");
        // as the launcher delivers it: the launch page comes in front (the main screen stops), then the main screen returns
        main.pause().stop();
        main.newIntent(open).restart().start().resume();
        assertTrue(LocalBackend.await(() -> main.get().findViewById(cn.calnovo.karaoke.box.open.R.id.play_common_video_vv) != null, 3000));
        android.widget.VideoView video = main.get().findViewById(cn.calnovo.karaoke.box.open.R.id.play_common_video_vv);
        assertEquals(url, shadowOf(video).getVideoPath());
        assertTrue(pm.isPaused());
    }

    /**
     * On the full-screen player page, with the bar hidden OK pauses (key function 5) and MENU shows the control
     * bar; on the shown bar RIGHT moves to the next button, OK on next (key function 1) plays the second song, and
     * BACK hides the bar, staying on the page.
     */
    @Test
    public void playerPageKeysDriveTheControlBar() throws Exception {
        MainActivity activity = startSignedIn();
        PlayerManager pm = PlayerManager.getInstance();
        orderAndPlay(song("100008", "月光慢慢"), song("100026", "午后阳光"));
        openPlayerPage(activity);
        cn.calnovo.karaoke.box.view.PlayerControlBar bar = activity.findViewById(cn.calnovo.karaoke.box.open.R.id.player_layout_control_bar);
        android.widget.GridView buttons = activity.findViewById(cn.calnovo.karaoke.box.open.R.id.player_layout_bottom_control);

        LocalBackend.await(() -> false, 1200); // as in the test above: a song just started takes no key for a second
        Screens.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(LocalBackend.await(() -> !pm.isPlaying(), 2000));
        Screens.press(activity, KeyEvent.KEYCODE_MENU);
        assertTrue(LocalBackend.await(bar::isReady, 2000));
        int selected = buttons.getSelectedItemPosition();
        Screens.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals((selected + 1) % buttons.getCount(), buttons.getSelectedItemPosition());
        while (((cn.calnovo.karaoke.box.model.lang.PlayerControlBean) buttons.getSelectedItem()).getTitle()
                != cn.calnovo.karaoke.box.open.R.string.videoplay_controllay_nextone) {
            Screens.press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        }
        LocalBackend.await(() -> false, 1000); // a play request within 1 s of the last is dropped
        Screens.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(LocalBackend.await(() -> pm.isPlaying() && "100026".equals(current()), 8000));
        Screens.press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(LocalBackend.await(() -> !bar.isReady() && bar.getVisibility() != android.view.View.VISIBLE, 2000));
        assertTrue(activity.getCurrentFragment() instanceof cn.calnovo.karaoke.box.fragment.PlayerFragment);
    }

    /**
     * Back on the player page after a page opened over it (the payment page a non-member's record key opens)
     * closes, the player is full screen again with its key layer focused.
     */
    @Test
    public void thePlayerPageIsFullScreenAgainAfterAPageOverItCloses() throws Exception {
        MainActivity activity = startSignedIn();
        openPlayerPage(activity);
        EventBus.getDefault().post(new EventKeyFunction(17));
        assertTrue(LocalBackend.await(() -> activity.getCurrentFragment() instanceof cn.calnovo.karaoke.box.fragment.PaymentFragment, 3000));
        Screens.press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(LocalBackend.await(() -> activity.getCurrentFragment() instanceof cn.calnovo.karaoke.box.fragment.PlayerFragment, 3000));
        assertTrue(LocalBackend.await(() -> activity.isFullscreenPlayerLayout()
                && activity.findViewById(cn.calnovo.karaoke.box.open.R.id.player_key_layer).hasFocus(), 3000));
    }

    /**
     * DOWN on the shown bar fetches the playing song's recommendations (music/recommend) into a row; OK orders
     * the marked song, and OK on it again, now queued, only says it is already ordered.
     */
    @Test
    public void recommendationsRowOrdersASong() throws Exception {
        MainActivity activity = startSignedIn();
        orderAndPlay(song("100008", "月光慢慢"));
        openPlayerPage(activity);
        cn.calnovo.karaoke.box.view.PlayerControlBar bar = activity.findViewById(cn.calnovo.karaoke.box.open.R.id.player_layout_control_bar);
        androidx.recyclerview.widget.RecyclerView row = activity.findViewById(cn.calnovo.karaoke.box.open.R.id.suggestSongView);

        Screens.press(activity, KeyEvent.KEYCODE_MENU);
        assertTrue(LocalBackend.await(bar::isReady, 2000));
        Screens.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(LocalBackend.await(() -> row.isShown() && row.getAdapter() != null && row.getChildCount() > 0, 5000));
        Screens.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(LocalBackend.await(() -> NormalPlayQueue.getInstance().getPlayList().size() == 2, 5000));
        Screens.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        String already = activity.getString(cn.calnovo.karaoke.box.open.R.string.pointed_already);
        assertTrue(LocalBackend.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .anyMatch(t -> t.getView() != null && Screens.contains(t.getView(), already)), 2000));
        assertEquals(2, NormalPlayQueue.getInstance().getPlayList().size());
    }

    /** Whether the server holds a play report of the song (admin/state lists playReports before playHistory). */
    private static boolean reported(String serialNo) {
        try {
            String state = LocalBackend.admin("GET", "admin/state");
            return state.substring(state.indexOf("\"playReports\""), state.indexOf("\"playHistory\""))
                    .contains("\"serialNo\":\"" + serialNo + "\"");
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** The text of the player's view with this id as the user sees it, "" while it is not shown. */
    public static String shown(int id) {
        android.widget.TextView text = main.get().findViewById(id);
        return text == null || !text.isShown() ? "" : text.getText().toString();
    }

    /**
     * With two songs ordered the player's marquee line names the song playing and the next one; a custom marquee
     * (a push, not looping) takes the line and the next-songs list shows the songs after the current one.
     */
    @Test
    public void marqueeNamesTheSongPlayingAndTheNextOnes() throws Exception {
        startSignedIn();
        EventBus.getDefault().post(new EventOrderSong(EventOrderSong.OrderType.DEFAULT, song("100008", "月光慢慢")));
        EventBus.getDefault().post(new EventOrderSong(EventOrderSong.OrderType.DEFAULT, song("100026", "午后阳光")));
        int line = cn.calnovo.karaoke.box.open.R.id.fragment_videotitle_title;
        assertTrue(LocalBackend.await(() -> shown(line).startsWith("Now playing: 月光慢慢") && shown(line).contains("Next: 午后阳光"), 8000));

        cn.calnovo.karaoke.box.model.event.EventMarquee marquee = new cn.calnovo.karaoke.box.model.event.EventMarquee("欢迎光临", 15, 1);
        marquee.setIsLoop(false);
        EventBus.getDefault().post(marquee);
        assertTrue(LocalBackend.await(() -> "欢迎光临".equals(shown(line))
                && "1.午后阳光".equals(shown(cn.calnovo.karaoke.box.open.R.id.nextSongName1)), 3000));
        assertEquals("- 后面还有0首 -", shown(cn.calnovo.karaoke.box.open.R.id.nextSongCount));
    }

    /**
     * A song whose media file the server lacks (the decoder fails to read it) leaves the player stopped, and
     * once loading has timed out the notice shows the message the code chooses (network up, storage writable).
     */
    @Test
    public void mediaFailureStopsThePlayerWithTheMessage() throws Exception {
        MainActivity activity = startSignedIn();
        PlayerManager pm = PlayerManager.getInstance();
        LocalBackend.admin("POST", "admin/media?status=404");
        try {
            EventBus.getDefault().post(new EventOrderSong(EventOrderSong.OrderType.DEFAULT, song("100026", "午后阳光")));
            assertTrue(LocalBackend.await(() -> "100026".equals(current()), 8000));
            int notice = cn.calnovo.karaoke.box.open.R.id.player_view_text_notice;
            assertTrue(LocalBackend.await(() -> !shown(notice).isEmpty(), 40000));
            assertEquals(activity.getString(cn.calnovo.karaoke.box.open.R.string.play_error_unknown), shown(notice));
            assertTrue(!pm.isPlaying());
        } finally {
            LocalBackend.admin("POST", "admin/media?status=0");
        }
    }

    /**
     * Leaving the app (the main screen stops) releases the player with a restore point; coming back (restart)
     * plays the same song again from about where it was.
     */
    @Test
    public void leavingTheAppReleasesThePlayerAndComingBackResumesTheSong() throws Exception {
        startSignedIn();
        PlayerManager pm = PlayerManager.getInstance();
        orderAndPlay(song("100008", "月光慢慢"));
        assertTrue(LocalBackend.await(() -> pm.getPlayProgress() > 5000, 15000));
        int left = pm.getPlayProgress();
        main.pause().stop();
        assertTrue(LocalBackend.await(() -> !pm.isPlaying(), 3000));
        main.restart().start().resume();
        assertTrue(LocalBackend.await(() -> pm.isPlaying() && "100008".equals(current()), 8000));
        assertTrue(LocalBackend.await(() -> pm.getPlayProgress() >= left - 1000, 3000));
    }

    /**
     * D2: the bar's track toggle (original / accompaniment) goes to the middle of the bar, also when a control before
     * it is switched off by the boot config's forbidden functions (here replay) and the bar is one shorter.
     */
    @Test
    public void theTrackToggleIsInTheMiddleOfTheBar() {
        cn.calnovo.karaoke.box.utils.device.ForbiddenFuncRules rules = cn.calnovo.karaoke.box.utils.device.ForbiddenFuncRules.getInstance();
        rules.setForbiddenList(java.util.Collections.singletonList(cn.calnovo.karaoke.box.utils.device.ForbiddenFuncRules.repeatSingingBean));
        try {
            java.util.List<cn.calnovo.karaoke.box.model.lang.PlayerControlBean> bar =
                    cn.calnovo.karaoke.box.base.AppSettings.getInstance().buildFullscreenControls(RuntimeEnvironment.getApplication());
            assertTrue(bar.stream().noneMatch(c -> c.getTitle() == cn.calnovo.karaoke.box.open.R.string.videoplay_controllay_replay));
            assertEquals(cn.calnovo.karaoke.box.open.R.string.videoplay_controllay_yc, bar.get((bar.size() - 1) / 2).getTitle());
        } finally {
            rules.setForbiddenList(null);
        }
    }
}
