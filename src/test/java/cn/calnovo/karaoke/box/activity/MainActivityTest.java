package cn.calnovo.karaoke.box.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.Screens;
import cn.calnovo.karaoke.box.fragment.CommonEpgFragment;
import cn.calnovo.karaoke.box.fragment.HomeFragment;
import cn.calnovo.karaoke.box.fragment.MusicCategoryFragment;
import cn.calnovo.karaoke.box.fragment.MusicListPlayFragment;
import cn.calnovo.karaoke.box.fragment.PaymentFragment;
import cn.calnovo.karaoke.box.fragment.PlayerFragment;
import cn.calnovo.karaoke.box.model.dao.TablePlayList;
import cn.calnovo.karaoke.box.model.event.EventAddPlayList;
import cn.calnovo.karaoke.box.model.event.EventCacheComplete;
import cn.calnovo.karaoke.box.model.event.EventCleanPlayList;
import cn.calnovo.karaoke.box.model.event.EventAmbienceConfirm;
import cn.calnovo.karaoke.box.model.event.EventKeyFunction;
import cn.calnovo.karaoke.box.model.event.EventMediaStatus;
import cn.calnovo.karaoke.box.model.event.EventPayment;
import cn.calnovo.karaoke.box.model.event.EventOrderSong;
import cn.calnovo.karaoke.box.model.event.EventUserInfo;
import cn.calnovo.karaoke.box.model.event.EventUserOffline;
import cn.calnovo.karaoke.box.model.net.KaraokeError;
import cn.calnovo.karaoke.box.model.net.UserBean;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.player.advise.PlayDispatcherType;
import cn.calnovo.karaoke.box.player.advise.PlayModel;
import cn.calnovo.karaoke.box.player.core.LoopPlayQueue;
import cn.calnovo.karaoke.box.player.core.NormalPlayQueue;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.service.MainService;
import cn.calnovo.karaoke.box.storage.CollectionCache;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import com.common.util.digest.Md5Util;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import cn.calnovo.karaoke.box.utils.AmbienceManager;
import cn.calnovo.karaoke.box.utils.NumberLimitManager;
import cn.calnovo.karaoke.box.utils.UserInfoManager;

import static cn.calnovo.karaoke.box.Screens.contains;
import static cn.calnovo.karaoke.box.Screens.dialogShows;
import static cn.calnovo.karaoke.box.Screens.inDialogs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    @org.junit.Before
    public void later() {
        // the clock starts anew for each test, while the app's static "last time" guards keep the times of the one before
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(10));
    }

    @After
    public void close() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        LocalBackend.settle(); // the requests under way end here, not in the next test
        NormalPlayQueue.getInstance().clear();
        SQLite.delete(TablePlayList.class).execute(); // the database outlives the test, as the queue does
        java.lang.reflect.Field player = PlayerManager.class.getDeclaredField("instance");
        player.setAccessible(true);
        player.set(null, null); // and the player with its last song: the next test starts with a new one, as a new process would
    }

    /** Starts the hub as the splash does, for a user as user/info would give it (null: signed out). */
    private MainActivity start(Intent intent, UserBean user) throws Exception {
        controller = Screens.start(intent, user);
        return controller.get();
    }

    /** Sets the server's boot config (admin/boot) and has the registered box read it, as at its start. */
    private static void bootConfig(String query, java.util.function.BooleanSupplier read) throws Exception {
        LocalBackend.admin("POST", "admin/boot?" + query);
        Screens.register();
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), MainService.class).setAction("ACTION_GET_BOOT_CONFIG"));
        assertTrue(LocalBackend.await(read, 5000));
    }

    private static cn.calnovo.karaoke.box.model.net.BootConfigBean bootConfig() {
        return cn.calnovo.karaoke.box.utils.kotlin.BootConfigUtil.Companion.getInstance().getBootConfig(RuntimeEnvironment.getApplication());
    }

    private static UserBean user(int vipStatus) {
        UserBean user = new UserBean();
        user.uuid = "USER-T";
        user.nickName = "tester";
        user.vipStatus = vipStatus;
        return user;
    }

    private static MusicListInfoBean.MusicInfo song(String serialNo) {
        MusicListInfoBean.MusicInfo song = new MusicListInfoBean.MusicInfo();
        song.setSerialNo(serialNo);
        song.setName(serialNo);
        song.setNameNorm(serialNo);
        return song;
    }

    /**
     * A Home tile orders with a top-play: signed out, the login prompt (with its
     * not-a-member notice) comes first; signed in, a non-member orders within the config's free quota.
     */
    @Test
    public void aSignedOutOrderMeetsTheLoginPromptAndASignedInNonMemberOrdersWithinTheQuota() throws Exception {
        start(null, null);
        EventBus.getDefault().post(new EventOrderSong(EventOrderSong.OrderType.TOP_PLAY, song("100001")));
        assertTrue(LocalBackend.await(() -> dialogShows("not a VIP"), 5000));
        assertTrue(NormalPlayQueue.getInstance().getPlayList().isEmpty());

        UserInfoManager.getInstance().updateUser(user(0));
        RuntimeEnvironment.getApplication().startService(
                new Intent(RuntimeEnvironment.getApplication(), MainService.class).setAction("ACTION_GET_CONFIGER"));
        assertTrue(LocalBackend.await(() -> NumberLimitManager.getInstance().isOpen(), 5000));
        LocalBackend.settle(); // config and user/info both set the quota
        int remaining = NumberLimitManager.getInstance().getRemaining();
        EventBus.getDefault().post(new EventOrderSong(EventOrderSong.OrderType.TOP_PLAY, song("100001")));
        assertTrue(LocalBackend.await(() -> NormalPlayQueue.getInstance().containsSerialNo("100001"), 5000));
        assertEquals(remaining - 1, NumberLimitManager.getInstance().getRemaining());
    }

    /** Launch extras: openPage opens its page as the root; a new intent opens an EPG screen; an unknown page gives Home. */
    @Test
    public void launchDataOpensItsPageInsteadOfHome() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("data",
                "{\"version\":0,\"function\":\"openPage\",\"data\":{\"pageCode\":\"0019\",\"title\":\"Categories\"}}");
        MainActivity first = start(intent, null);
        assertTrue(LocalBackend.await(() -> first.getCurrentFragment() instanceof MusicCategoryFragment, 3000));

        controller.pause().newIntent(new Intent(intent).putExtra("data",
                "{\"version\":0,\"function\":\"openEpg\",\"data\":{\"screenId\":\"t2\",\"title\":\"Lists\"}}")).resume();
        assertTrue(LocalBackend.await(() -> first.getCurrentFragment() instanceof CommonEpgFragment, 3000));

        controller.pause().stop().destroy();
        MainActivity second = start(new Intent(intent).putExtra("data",
                "{\"version\":0,\"function\":\"openPage\",\"data\":{\"pageCode\":\"9999\"}}"), null);
        assertTrue(LocalBackend.await(() -> second.getCurrentFragment() instanceof HomeFragment, 3000));
    }

    /** Server error codes: 4000 registers the device again; -1 for a signed-in user refreshes the user, clears the list, opens payment; 4006 signed out clears the list and asks for a login. */
    @Test
    public void serverErrorCodesRouteToTheirRemedy() throws Exception {
        MainActivity main = start(null, user(0));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        EventBus.getDefault().post(error(4000));
        assertEquals("ACTION_REGISTER_DEVICE", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        NormalPlayQueue.getInstance().onInfoInserted(song("100002"));
        EventBus.getDefault().post(error(-1));
        assertEquals("ACTION_GETUSER", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(NormalPlayQueue.getInstance().getPlayList().isEmpty());
        assertTrue(LocalBackend.await(() -> main.getCurrentFragment() instanceof PaymentFragment, 3000));

        LocalBackend.await(() -> false, 2100); // the clean's re-entry guard
        UserInfoManager.getInstance().logout();
        NormalPlayQueue.getInstance().onInfoInserted(song("100003"));
        EventBus.getDefault().post(error(4006));
        assertTrue(NormalPlayQueue.getInstance().getPlayList().isEmpty());
        assertTrue(LocalBackend.await(() -> dialogShows("not a VIP"), 3000));
        assertFalse("0".equals(PreferenceStore.getInstance().getString("pending_music_timestamp", "0")));
    }

    private static KaraokeError error(int status) {
        KaraokeError error = new KaraokeError();
        error.setStatus(status);
        error.setErrorMsg("error " + status);
        return error;
    }

    /** Key functions: member-only keys send a non-member to payment; a second key within a second is refused. */
    @Test
    public void keyFunctionsGateMemberKeysAndRefuseFastRepeats() throws Exception {
        MainActivity main = start(null, user(0));
        assertTrue(LocalBackend.await(() -> !PlayerManager.getInstance().requesting, 5000)); // a song being fetched refuses every key
        EventBus.getDefault().post(new EventKeyFunction(5));
        EventBus.getDefault().post(new EventKeyFunction(5));
        assertTrue(LocalBackend.await(() -> toastShows("Too fast"), 1000));
        Thread.sleep(1100);
        EventBus.getDefault().post(new EventKeyFunction(8));
        assertTrue(LocalBackend.await(() -> main.getCurrentFragment() instanceof PaymentFragment, 3000));
    }

    /** A whole play list (through the list order): a member gets the list's songs queued from the server and told how many, and the server gets the queue reported. */
    @Test
    public void aMemberAddsAWholePlayList() throws Exception {
        start(null, user(1)); // only tests may make a user a member
        EventBus.getDefault().post(new EventAddPlayList("songAlbum", "single1", "L1", "singleGroup1", 20));
        assertTrue(LocalBackend.await(() -> NormalPlayQueue.getInstance().getPlayList().size() == 7, 5000));
        assertTrue(toastShows("Added 7 songs"));
        assertTrue(LocalBackend.await(() -> serverState().matches("(?s).*songChoosed.*100027.*"), 3000));
    }

    /**
     * Login and payment routing: a signed-in user's payment request opens payment; forced offline clears the user
     * (no longer a member), ends the ambience (its page closes, the carousel is the queue again) and fetches the user again.
     */
    @Test
    public void paymentRoutingAndForcedOffline() throws Exception {
        MainActivity main = start(null, user(1)); // only tests may make a user a member
        EventBus.getDefault().post(new EventPayment(1));
        assertTrue(LocalBackend.await(() -> main.getCurrentFragment() instanceof PaymentFragment, 3000));
        AmbienceManager.saveAmbienceRank(1, "L3", "亲子时光");
        EventBus.getDefault().post(new EventAmbienceConfirm());
        assertTrue(LocalBackend.await(() -> dialogShows("确定进入氛围模式"), 3000));
        inDialogs("OK").performClick();
        assertTrue(LocalBackend.await(() -> PlayerManager.getInstance().getDispatcherType() == PlayDispatcherType.SongList, 10000));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        EventBus.getDefault().post(new EventUserOffline());
        assertFalse(UserInfoManager.getInstance().isLoggedIn());
        assertFalse(UserInfoManager.getInstance().isVip());
        assertEquals("ACTION_GETUSER", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(LocalBackend.await(() -> !(main.getCurrentFragment() instanceof MusicListPlayFragment)
                && PlayerManager.getInstance().getDispatcherType() == PlayDispatcherType.LOOP, 5000));
        assertFalse(AmbienceManager.isAmbienceActive());
    }

    /** Downloaded-file check: a file whose MD5 differs from its eTag is reported to the server and kept for deletion; a matching one counts as cached. */
    @Test
    public void aDownloadedFileIsCheckedAgainstItsETag() throws Exception {
        start(null, null);
        java.io.File bad = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "100005");
        java.io.File good = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "100006");
        java.nio.file.Files.write(bad.toPath(), new byte[6000]);
        java.nio.file.Files.write(good.toPath(), new byte[10]);
        EventBus.getDefault().post(new EventCacheComplete(bad, "0123456789abcdef0123456789abcdef"));
        EventBus.getDefault().post(new EventCacheComplete(good, Md5Util.getFileMd5(good)));
        android.content.SharedPreferences invalid = RuntimeEnvironment.getApplication().getSharedPreferences("invalid_etag", 0);
        assertTrue(LocalBackend.await(() -> invalid.contains("100005") && CollectionCache.isDownloaded("100006"), 5000));
        assertFalse(invalid.contains("100006"));
        assertTrue(LocalBackend.await(() -> serverState().contains("100005"), 3000));
    }

    /** Clearing the play list empties the queue and its table. */
    @Test
    public void cleaningThePlayListEmptiesQueueAndTable() throws Exception {
        start(null, user(1));
        // L3's songs are all free: the server plays each of them for the member the test makes locally
        EventBus.getDefault().post(new EventAddPlayList("songAlbum", "single1", "L3", "singleGroup1", 20));
        assertTrue(LocalBackend.await(() -> NormalPlayQueue.getInstance().getPlayList().size() == 4
                && !SQLite.select().from(TablePlayList.class).queryList().isEmpty(), 20000));
        LocalBackend.await(() -> false, 2100); // a clean within 2 s of the last one is dropped
        EventBus.getDefault().post(new EventCleanPlayList());
        assertTrue(LocalBackend.await(() -> NormalPlayQueue.getInstance().getPlayList().isEmpty()
                && SQLite.select().from(TablePlayList.class).queryList().isEmpty(), 10000));
    }

    /** The pending jump: a musicAdd kept from the launch replays once the login's user fetch arrives, opening the player. */
    @Test
    public void aPendingJumpReplaysAfterTheLogin() throws Exception {
        PreferenceStore.getInstance().putString("pending_music_jump_data", "{\"version\":0,\"function\":\"musicAdd\",\"data\":{\"id\":\"L1\"}}");
        PreferenceStore.getInstance().putString("pending_music_timestamp", String.valueOf(System.currentTimeMillis()));
        MainActivity main = start(null, user(1)); // only tests may make a user a member
        EventBus.getDefault().post(new EventUserInfo(20, "USER_GET_USER_INFO_BY_LIMITE"));
        assertTrue(LocalBackend.await(() -> main.getCurrentFragment() instanceof PlayerFragment, 5000));
        assertEquals("", PreferenceStore.getInstance().getString("pending_music_jump_data", ""));
    }

    /** The activation prompt (key 38): "Activate now" opens payment. */
    @Test
    public void theActivationPromptLeadsToPayment() throws Exception {
        MainActivity main = start(null, user(0));
        EventBus.getDefault().post(new EventKeyFunction(38));
        assertTrue(LocalBackend.await(() -> dialogShows("Activate your free VIP now?"), 3000));
        inDialogs("Activate now").performClick();
        assertTrue(LocalBackend.await(() -> main.getCurrentFragment() instanceof PaymentFragment, 3000));
    }

    /** The ambience confirm: a member's OK opens the chosen rank's song list. */
    @Test
    public void confirmingAmbienceOpensItsRank() throws Exception {
        MainActivity main = start(null, user(1)); // only tests may make a user a member
        AmbienceManager.saveAmbienceRank(1, "L4", "对唱精选");
        EventBus.getDefault().post(new EventAmbienceConfirm());
        assertTrue(LocalBackend.await(() -> dialogShows("确定进入氛围模式"), 3000));
        inDialogs("OK").performClick();
        assertTrue(LocalBackend.await(() -> main.getCurrentFragment() instanceof MusicListPlayFragment, 3000));
        AmbienceManager.saveSelection(0, null);
    }

    /** The carousel limit: after two rounds a non-member's next song stops with the membership dialog. */
    @Test
    public void aNonMembersCarouselStopsAfterTwoRounds() throws Exception {
        start(null, null);
        LoopPlayQueue.getInstance().loopCount = 2;
        assertNull(LoopPlayQueue.getInstance().next(PlayModel.ORDER));
        assertTrue(LocalBackend.await(() -> dialogShows("轮播歌曲已播放完毕"), 3000));
        LoopPlayQueue.getInstance().loopCount = 0;
    }

    /** A failed media check shows its notice on the player. */
    @Test
    public void aFailedMediaCheckIsShownOnThePlayer() throws Exception {
        MainActivity main = start(null, null);
        EventBus.getDefault().post(new EventMediaStatus(0));
        assertTrue(LocalBackend.await(() -> contains(main.getWindow().getDecorView(), "This song is not available"), 3000));
    }

    /** Back at Home asks before exiting; KEYCODE_N asks for the overlay permission. */
    @Test
    public void backAtHomeAsksBeforeExitingAndKeyNAsksForTheOverlay() throws Exception {
        MainActivity main = start(null, null);
        for (int i = 0; i < 4 && !dialogShows("Exit the karaoke app?"); i++) { // the first Backs take Home's focus up to its tabs
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            LocalBackend.await(() -> false, 300);
        }
        assertTrue(LocalBackend.await(() -> dialogShows("Exit the karaoke app?"), 3000));
        main.onKeyDown(KeyEvent.KEYCODE_N, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_N));
        boolean overlay = false;
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            overlay |= android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(started.getAction());
        }
        assertTrue(overlay);
    }

    /** The campaign dialog: with the server's campaign on, Home shows its page from the server in a web dialog. */
    @Test
    public void homeShowsTheServersCampaignPage() throws Exception {
        LocalBackend.admin("POST", "admin/campaign");
        try {
            MainActivity main = start(null, null);
            assertTrue(LocalBackend.await(() -> webDialogShowsTheCampaignPage(main, "campaign"), 5000));
        } finally {
            LocalBackend.admin("POST", "admin/campaign?on=0");
        }
    }

    /** The web dialog shown under this tag has loaded the server's campaign page. */
    private static boolean webDialogShowsTheCampaignPage(MainActivity main, String tag) {
        androidx.fragment.app.Fragment dialog = main.getSupportFragmentManager().findFragmentByTag(tag);
        android.webkit.WebView web = dialog == null || dialog.getView() == null ? null
                : dialog.getView().findViewById(cn.calnovo.karaoke.box.open.R.id.dialog_campaign_web);
        return web != null && (System.getProperty("karaoke.server") + "ott/html/campaign").equals(shadowOf(web).getLastLoadedUrl());
    }

    /** The boot config's login type 2: signed out, Home prompts with the login QR; Back closes the prompt. */
    @Test
    public void bootConfigLoginType2PromptsAtHomeAndBackClosesIt() throws Exception {
        try {
            bootConfig("loginType=2", () -> bootConfig().getLoginType() == 2);
            start(null, null);
            assertTrue(LocalBackend.await(() -> dialogShows("You are not a VIP yet"), 5000));
            android.app.Dialog prompt = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            prompt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            prompt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(LocalBackend.await(() -> !dialogShows("You are not a VIP yet"), 3000));
        } finally {
            LocalBackend.admin("POST", "admin/boot?loginType=3");
        }
    }

    /** The boot config's notice: Home shows its page in a web dialog; closed, it is reported read (popup/browse). */
    @Test
    public void bootConfigNoticeShowsAtHomeAndIsReportedReadOnClose() throws Exception {
        try {
            bootConfig("notice=N1&page=html/campaign", () -> bootConfig().getNoticePopup() != null);
            MainActivity main = start(null, null);
            assertTrue(LocalBackend.await(() -> webDialogShowsTheCampaignPage(main, "noticePopup"), 5000));
            ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("noticePopup")).dismiss();
            assertTrue(LocalBackend.await(() -> {
                try {
                    return LocalBackend.admin("GET", "admin/state").contains("\"noticesRead\":[\"N1\"]");
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }, 3000));
        } finally {
            LocalBackend.admin("POST", "admin/boot?notice=");
        }
    }

    /**
     * Back at Home with the boot config's exit recommendations opens the exit dialog on Cancel, its items in a
     * row at the configured size with their images; OK on an item opens its song list as its tile would.
     */
    @Test
    public void backAtHomeOffersTheExitRecommendationsInARow() throws Exception {
        try {
            bootConfig("exit=1&items=2&itemWidth=300&itemHeight=200", () -> bootConfig().getExitRecommend() != null);
            MainActivity main = start(null, null);
            for (int i = 0; i < 4 && !dialogShows("Exit app"); i++) { // the first Backs take Home's focus up to its tabs
                main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                LocalBackend.await(() -> false, 300);
            }
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            android.widget.GridView grid = dialog.findViewById(cn.calnovo.karaoke.box.open.R.id.dialog_exit_app_grid_view);
            assertTrue(LocalBackend.await(() -> grid.getChildCount() == 2
                    && ((android.widget.ImageView) grid.getChildAt(1)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable, 3000));
            assertEquals(cn.calnovo.karaoke.box.open.R.id.dialog_exit_app_detail_cancel_btn, dialog.getCurrentFocus().getId());
            int width = me.jessyan.autosize.utils.AutoSizeUtils.mm2px(main, 300);
            assertEquals(width, grid.getChildAt(1).getLeft());
            assertEquals(width, grid.getChildAt(1).getWidth());
            assertEquals(me.jessyan.autosize.utils.AutoSizeUtils.mm2px(main, 200), grid.getChildAt(1).getHeight());
            grid.performItemClick(grid.getChildAt(1), 1, 1);
            assertTrue(LocalBackend.await(() -> main.getCurrentFragment() instanceof cn.calnovo.karaoke.box.fragment.MusicsFragment
                    && "L2".equals(main.getCurrentFragment().getArguments().getString("MESSAGE_ID")), 3000));
        } finally {
            LocalBackend.admin("POST", "admin/boot?exit=0");
        }
    }

    /** Network change: a lost network, as the connectivity broadcast gives it, stops the song with a toast; back, it plays again. */
    @Test
    public void aLostNetworkStopsTheSongUntilItIsBack() throws Exception {
        Screens.register(); // a registered box: Home's carousel plays
        start(null, user(0));
        PlayerManager player = PlayerManager.getInstance();
        assertTrue(LocalBackend.await(player::isPlaying, 8000));
        String song = player.getCurrentMusicInfo().getSerialNo();
        try {
            tv.Devices.network(RuntimeEnvironment.getApplication(), false);
            assertTrue(LocalBackend.await(() -> toastShows("The network is down") && !player.isPlaying(), 3000));
            tv.Devices.network(RuntimeEnvironment.getApplication(), true);
            assertTrue(LocalBackend.await(() -> player.isPlaying() && song.equals(player.getCurrentMusicInfo().getSerialNo()), 8000));
        } finally {
            RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), MainService.class)
                    .setAction("ACTION_CHECK_NETWORK_CANCEL")); // the service's next check is 3 minutes away
            LocalBackend.await(() -> false, 100);
        }
    }

    /**
     * A deep link: another app starts the splash over the playing hub (which stops), the splash brings
     * the hub back (singleTask: restarted, the new intent), and the song plays on.
     */
    @Test
    public void theSongPlaysOnAfterADeepLink() throws Exception {
        Screens.register();
        start(null, user(0));
        PlayerManager player = PlayerManager.getInstance();
        assertTrue(LocalBackend.await(player::isPlaying, 8000));
        String song = player.getCurrentMusicInfo().getSerialNo();
        PreferenceStore.getInstance().putString("USER_CLEAR", "true");
        PreferenceStore.getInstance().putString("PRIVACY_PROTOCOL_IS_AGREE", "true");
        controller.pause();
        ActivityController<SplashActivity> splash = org.robolectric.Robolectric.buildActivity(SplashActivity.class, new Intent()
                .putExtra("data", "{\"version\":0,\"function\":\"openPage\",\"skipAd\":\"true\",\"data\":{\"pageCode\":\"0019\"}}")).setup();
        controller.stop();
        assertTrue(LocalBackend.await(() -> shadowOf(splash.get()).peekNextStartedActivity() != null, 20000));
        splash.pause();
        controller.restart().start().newIntent(shadowOf(splash.get()).getNextStartedActivity()).resume();
        splash.stop().destroy();
        assertTrue(LocalBackend.await(() -> controller.get().getCurrentFragment() instanceof MusicCategoryFragment, 5000));
        assertTrue(LocalBackend.await(() -> player.isPlaying() && song.equals(player.getCurrentMusicInfo().getSerialNo()), 8000));
    }

    private static String serverState() {
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(
                System.getProperty("karaoke.server") + "admin/state").openStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private static boolean toastShows(String text) { // any this test showed: a toast of the last test's player may come after
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (toast.getView() != null && contains(toast.getView(), text)) return true;
        }
        return false;
    }
}
