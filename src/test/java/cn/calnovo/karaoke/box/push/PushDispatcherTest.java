package cn.calnovo.karaoke.box.push;

import android.content.Context;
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

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.Screens;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.miniprogram.PushFilter;
import cn.calnovo.karaoke.box.model.event.EventKeyFunction;
import cn.calnovo.karaoke.box.model.event.EventToast;
import cn.calnovo.karaoke.box.model.net.ConfigBean;
import cn.calnovo.karaoke.box.model.net.UserBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.player.advise.PlayDispatcherType;
import cn.calnovo.karaoke.box.player.core.NormalPlayQueue;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.player.core.PlayerManagerTest;
import cn.calnovo.karaoke.box.player.core.SongListPlayQueue;
import cn.calnovo.karaoke.box.fragment.MusicListPlayFragment;
import cn.calnovo.karaoke.box.fragment.ToastText;
import cn.calnovo.karaoke.box.utils.AmbienceManager;
import cn.calnovo.karaoke.box.service.UmengPushIntentService;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.utils.APPUtils;
import cn.calnovo.karaoke.box.utils.DeviceInfo;
import cn.calnovo.karaoke.box.utils.NumberLimitManager;
import cn.calnovo.karaoke.box.utils.UserInfoManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PushDispatcherTest {
    private static final String ORDER = "{\"fun\":4,\"target\":{\"jumpuri\":{\"params\":"
            + "\"{\\\"serialNo\\\":\\\"100008\\\",\\\"nameNorm\\\":\\\"月光慢慢\\\",\\\"charge\\\":-1024}\"}}}";

    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    /** A push as the MPush service delivers it: a broadcast to the app's receiver with the JSON in "body". */
    private static void push(String json) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent().setClassName(RuntimeEnvironment.getApplication(),
                "cn.calnovo.karaoke.box.receiver.CalnovoMessageReceiver").putExtra("body", json));
    }

    /** A signed-in non-member orders a free song from the phone: it is queued and plays; "next" skips it. */
    @Test
    public void pushedOrderQueuesTheSongAndNextSkipsIt() throws Exception {
        ConfigBean.NumberLimit quota = new ConfigBean.NumberLimit();
        quota.isOpen = true;
        quota.type = 1;
        quota.total = 20;
        NumberLimitManager.getInstance().setNumberLimit(quota);
        PlayerManagerTest.startSignedIn();
        APPUtils.setPushEnabled(true);

        push(ORDER);
        assertTrue(LocalBackend.await(() -> NormalPlayQueue.getInstance().containsSerialNo("100008"), 20000));
        // the order takes over from Home's carousel; "next" skips the song that plays
        assertTrue(LocalBackend.await(() -> isCurrent("100008")
                && PlayerManager.getInstance().getDispatcherType() == PlayDispatcherType.NORMAL, 20000));
        LocalBackend.await(() -> false, 1000); // keys within a second are refused
        push("{\"fun\":8}");
        assertTrue(LocalBackend.await(() -> !isCurrent("100008")
                && !NormalPlayQueue.getInstance().containsSerialNo("100008"), 20000));
    }

    /**
     * A member's "ambience" push saves the rank and opens its song list, whose songs play as the ambience queue;
     * the closing push (type 0) ends it: the rank is forgotten, the page closes and the carousel is the queue again.
     */
    @Test
    public void ambiencePushPlaysTheRankListUntilItIsClosed() throws Exception {
        MainActivity main = startAsMember();
        PlayerManager pm = PlayerManager.getInstance();
        APPUtils.setPushEnabled(true);
        LocalBackend.await(() -> false, 1000); // the player drops a play within 1 s of the last

        push("{\"fun\":14,\"target\":{\"model\":\"ambience\",\"type\":1,\"rankId\":\"L4\",\"rankName\":\"对唱精选\"}}");
        assertTrue(LocalBackend.await(() -> main.getCurrentFragment() instanceof MusicListPlayFragment
                && pm.getDispatcherType() == PlayDispatcherType.SongList && isCurrent("100032") && pm.isPlaying(), 15000));
        assertEquals("L4", AmbienceManager.getRankId());
        assertEquals(4, SongListPlayQueue.getInstance().getPlayList().size());

        push("{\"fun\":14,\"target\":{\"model\":\"ambience\",\"type\":0}}");
        assertTrue(LocalBackend.await(() -> !(main.getCurrentFragment() instanceof MusicListPlayFragment)
                && pm.getDispatcherType() == PlayDispatcherType.LOOP && pm.isPlaying(), 8000));
        assertFalse(AmbienceManager.isAmbienceActive());
    }

    /**
     * Pushes from the phone reach the playing screen. A danmu's text shows over the player and a plain-text
     * marquee takes the player's title line; the star toggle asks a signed-out user to sign in (login QR), and once
     * signed in marks the song playing a favourite at the server; a toast posted with a resource and a text shows both.
     */
    @Test
    public void danmuMarqueeAndStarPushesReachThePlayer() throws Exception {
        PlayerManagerTest.startSignedIn();
        APPUtils.setPushEnabled(true);
        push("{\"fun\":14,\"target\":{\"model\":\"danmu\",\"danmu\":{\"type\":\"img\",\"data\":{\"txt\":\"唱得真好\"}}}}");
        assertTrue(LocalBackend.await(() -> "唱得真好".equals(PlayerManagerTest.shown(R.id.danmu_view_txt_new)), 5000));
        push("{\"fun\":14,\"target\":{\"model\":\"marquee\",\"marquee\":\"欢迎光临\"}}");
        assertTrue(LocalBackend.await(() -> "欢迎光临".equals(PlayerManagerTest.shown(R.id.fragment_videotitle_title)), 5000));

        String star = "{\"fun\":14,\"target\":{\"model\":\"musicControl\",\"function\":15}}";
        UserInfoManager.getInstance().logout();
        String codes = admin("admin/codes");
        push(star);
        assertTrue(LocalBackend.await(() -> admin("admin/codes").length() > codes.length(), 8000)); // the login QR
        assertTrue(LocalBackend.scan("login"));
        assertTrue(LocalBackend.await(UserInfoManager.getInstance()::isLoggedIn, 10000));
        String playing = PlayerManager.getInstance().getCurrentMusicInfo().getSerialNo();
        push(star);
        assertTrue(LocalBackend.await(() -> admin("admin/state").contains("\"favourites\":[\"" + playing + "\"]"), 10000));
        // a song moved to the top is named in the toast after the resource text
        push(ORDER);
        assertTrue(LocalBackend.await(() -> NormalPlayQueue.getInstance().containsSerialNo("100008"), 5000));
        push("{\"fun\":12,\"target\":\"100008\"}");
        assertTrue(LocalBackend.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .anyMatch(t -> ToastText.text(t.getView()).contains("Moved to the top: 月光慢慢")), 5000));
    }

    /** A pushed remote key goes where the remote's goes, to a shown dialog first: BACK closes the VIP prompt. */
    @Test
    public void pushedBackGoesToTheShownDialog() throws Exception {
        PlayerManagerTest.startSignedIn();
        UserInfoManager.getInstance().updateUser(null); // signed out
        APPUtils.setPushEnabled(true);
        push(ORDER);
        assertTrue(LocalBackend.await(() -> Screens.dialogShows("You are not a VIP yet"), 8000));
        push("{\"fun\":14,\"target\":{\"model\":\"control\",\"function\":6}}");
        assertTrue(LocalBackend.await(() -> !Screens.dialogShows("You are not a VIP yet"), 5000));
        assertFalse(Screens.dialogShows("Exit the karaoke app?"));
    }

    /** "Move to top" (push 12) on the third ordered song keeps it queued as the next; the first plays on. */
    @Test
    public void moveToTopPushMakesTheSongNextAndKeepsItQueued() throws Exception {
        PlayerManagerTest.startSignedIn();
        APPUtils.setPushEnabled(true);
        NormalPlayQueue queue = NormalPlayQueue.getInstance();
        for (String[] s : new String[][]{{"100008", "月光慢慢"}, {"100026", "午后阳光"}, {"100001", "晨光小路"}}) {
            EventBus.getDefault().post(new cn.calnovo.karaoke.box.model.event.EventOrderSong(
                    cn.calnovo.karaoke.box.model.event.EventOrderSong.OrderType.DEFAULT, PlayerManagerTest.song(s[0], s[1])));
        }
        assertTrue(LocalBackend.await(() -> queue.getPlayList().size() == 3 && isCurrent("100008")
                && PlayerManager.getInstance().getDispatcherType() == PlayDispatcherType.NORMAL, 8000));

        push("{\"fun\":12,\"target\":\"100001\"}");
        assertTrue(LocalBackend.await(() -> queue.getNextInfo() != null && queue.getNextInfo().serialNoEquals("100001"), 5000));
        assertEquals(3, queue.getPlayList().size());
        assertTrue(isCurrent("100008") && PlayerManager.getInstance().isPlaying());
    }

    /** The main screen with a paid member signed in, once the carousel plays. */
    public static MainActivity startAsMember() throws Exception {
        MainActivity main = PlayerManagerTest.startSignedIn();
        UserBean member = new UserBean();
        member.uuid = "member";
        member.vipStatus = 1; // test code only: a paid member
        UserInfoManager.getInstance().updateUser(member);
        assertTrue(LocalBackend.await(PlayerManager.getInstance()::isPlaying, 8000));
        return main;
    }

    private static boolean isCurrent(String serialNo) {
        return PlayerManager.getInstance().getCurrentMusicInfo() != null
                && serialNo.equals(PlayerManager.getInstance().getCurrentMusicInfo().getSerialNo());
    }

    private final List<String> events = new ArrayList<>();
    private final List<Integer> toasts = new ArrayList<>();

    @Subscribe
    public void onKey(EventKeyFunction event) {
        events.add("key " + event.keyFunctionCode);
    }

    @Subscribe
    public void onToast(EventToast event) {
        toasts.add(event.getMsgId());
    }

    @After
    public void unregister() throws Exception {
        EventBus.getDefault().unregister(this);
        new PlayerManagerTest().finish(); // closes the main screen a test started
    }

    /** Device filter, de-duplication, the acknowledgement to push/ack and the fun-code branches. */
    @Test
    public void dispatcherFiltersAcknowledgesAndMapsFunctions() throws Exception {
        EventBus.getDefault().register(this);
        DeviceInfo.getInstance().getDeviceInfo().deviceId = "DEV-1";
        PushDispatcher dispatcher = new PushDispatcher();
        Context context = RuntimeEnvironment.getApplication();

        dispatcher.handlePush(context, "{\"fun\":7,\"deviceId\":\"OTHER\",\"messageId\":\"m1\"}");
        assertEquals(Collections.emptyList(), events); // for another device
        dispatcher.handlePush(context, "{\"fun\":7,\"deviceId\":\"DEV-1\",\"messageId\":\"m1\",\"ack\":true,\"target\":\"t\"}");
        dispatcher.handlePush(context, "{\"fun\":7,\"deviceId\":\"DEV-1\",\"messageId\":\"m1\",\"ack\":true}");
        assertEquals(Collections.singletonList("key 5"), events); // the repeat is dropped
        assertTrue(LocalBackend.await(() -> admin("admin/state").contains("\"messageId\":\"m1\""), 5000));

        events.clear();
        dispatcher.handlePush(context, "{\"fun\":8}");
        dispatcher.handlePush(context, "{\"fun\":14,\"target\":{\"model\":\"musicControl\",\"function\":3}}");
        dispatcher.handlePush(context, "{\"fun\":14,\"target\":{\"model\":\"control\",\"function\":0}}");
        dispatcher.handlePush(context, "{\"fun\":14,\"target\":{\"model\":\"control\",\"function\":31}}");
        dispatcher.handlePush(context, "{\"target\":\"no fun\",\"ack\":true,\"messageId\":\"m2\"}");
        assertEquals(Arrays.asList("key 1", "key 2", "key 29"), events);
        assertEquals("1", PreferenceStore.getInstance().getString(Preference.HIDE_FULL_PLAYER_QR, "0"));

        dispatcher.handlePush(context, "{\"fun\":99}");
        assertTrue(toasts.contains(R.string.notice_need_update_to_use)); // an unknown function asks for an update
        LocalBackend.await(() -> false, 500);
        assertFalse(admin("admin/state").contains("m2")); // no fun: no acknowledgement
    }

    /** Umeng pushes carry the command in the message's custom field; LAN and own pushes carry it as the body. */
    @Test
    public void umengAndLanPushesReachTheDispatcher() {
        EventBus.getDefault().register(this);
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildService(UmengPushIntentService.class, new Intent(context, UmengPushIntentService.class)
                .putExtra("from", 0).putExtra("body", "{\"title\":\"t\",\"custom\":\"{\\\"fun\\\":7}\"}"))
                .create().startCommand(0, 1);
        Robolectric.buildService(UmengPushIntentService.class, new Intent(context, UmengPushIntentService.class)
                .putExtra("from", 1).putExtra("body", "{\"fun\":8}")).create().startCommand(0, 2);
        assertEquals(Arrays.asList("key 5", "key 1"), events);
        assertFalse(PushFilter.accept("just a notice"));
    }

    private static String admin(String path) {
        try (java.io.InputStream in = new URL(System.getProperty("karaoke.server") + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
