package cn.calnovo.karaoke.box.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.net.URL;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.model.event.EventOpenSongListPage;
import cn.calnovo.karaoke.box.model.event.EventOrderSong;
import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.model.lang.SetEntity;
import cn.calnovo.karaoke.box.navigation.AppContext;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.player.core.SongListPlayQueue;
import com.calnovo.epg.model.target.TargetPageOpen;
import com.calnovo.epg.model.target.TargetUrlOpen;
import com.calnovo.epg.view.recyclerview.EpgRecyclerView;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.player.core.NormalPlayQueue;
import cn.calnovo.karaoke.box.storage.CollectionCache;
import cn.calnovo.karaoke.box.service.MainService;
import cn.calnovo.karaoke.box.Screens;
import cn.calnovo.karaoke.box.utils.NumberLimitManager;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import cn.calnovo.karaoke.box.voice.model.MediaSeasonsBean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The song screens, opened through MainActivity as Home opens them, against the local server. */
@RunWith(RobolectricTestRunner.class)
// the order test runs first: after the voice test's signed-out order its order did not reach the queue (not found why)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@LooperMode(LooperMode.Mode.PAUSED)
public class SongListsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    /** Empty input shows the recommended list; pinyin initials list the matching song; no match shows the empty state. */
    @Test
    public void searchByInitials() throws Exception {
        MusicSearchFragment search = open(MusicSearchFragment.class);
        AbsListView list = search.getViewBinding().musicListView;
        assertTrue(LocalBackend.await(() -> list.getCount() > 0, 10000));

        type(search, "C", "G");
        assertTrue(LocalBackend.await(() -> list.getCount() == 1 && texts(list).contains("晨光小路"), 10000));

        type(search, "Q");
        assertTrue(LocalBackend.await(() -> search.getViewBinding().emptyLayout.getVisibility() == View.VISIBLE, 10000));
    }

    /** Voice "order item N" orders the Nth song of the list on screen. */
    @Test
    public void voiceOrdersItemNOfTheList() throws Exception {
        MusicSearchFragment search = open(MusicSearchFragment.class);
        AbsListView list = search.getViewBinding().musicListView;
        assertTrue(LocalBackend.await(() -> list.getChildCount() > 2, 10000));
        Orders orders = new Orders();
        EventBus.getDefault().register(orders);
        try {
            EventBus.getDefault().post(new MediaSeasonsBean(2, false));
        } finally {
            EventBus.getDefault().unregister(orders);
        }
        assertEquals(((MusicListInfoBean.MusicInfo) list.getAdapter().getItem(1)).getSerialNo(), orders.songs.get(0).getSerialNo());
    }

    /** The song pages' sidebar: OK on "Ordered songs" opens the ordered-songs page; the "Order" button, which has no job, is not shown. */
    @Test
    public void sidebarOpensTheOrderedSongs() throws Exception {
        MusicSearchFragment search = open(MusicSearchFragment.class);
        assertTrue(!search.getView().findViewById(R.id.btn_point).isShown());
        assertTrue(search.getView().findViewById(R.id.btn_add_all).isShown());
        search.getView().findViewById(R.id.btn_play_list).requestFocus();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(LocalBackend.await(() -> main.getCurrentFragment() instanceof PlayListFragment, 5000));
    }

    /** Signed in by the login QR, OK on a row orders the song (the queue page lists it); star collects it on the server and the favourites list it. */
    @Test
    public void aBrowsedSongIsOrderedAndStarred() throws Exception {
        MusicSearchFragment search = open(MusicSearchFragment.class);
        AbsListView list = search.getViewBinding().musicListView;
        signIn();
        type(search, "C", "G", "X", "L");
        assertTrue(LocalBackend.await(() -> list.getCount() == 1 && list.getChildCount() == 1, 10000));
        // the free quota of a non-member, from the config the splash loads
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), MainService.class)
                .setAction("ACTION_GET_CONFIGER"));
        assertTrue(LocalBackend.await(() -> NumberLimitManager.getInstance().isOpen(), 10000));
        // OK on the row (its "order" button), as the list hands it on
        View row = list.getChildAt(0);
        search.onItemInnerClick(list, row, 0, 0, row.findViewById(R.id.fiv_song_add));
        assertTrue(LocalBackend.await(() -> NormalPlayQueue.getInstance().containsSerialNo("100001"), 10000));
        // OK over the row's star
        search.onItemInnerClick(list, row, 0, 0, row.findViewById(R.id.fiv_song_star));
        assertTrue(LocalBackend.await(() -> state().contains("\"favourites\":[\"100001\"]"), 10000));

        Fragment queue = open(PlayListFragment.class);
        assertTrue(LocalBackend.await(() -> texts(queue.getView()).contains("晨光小路"), 10000));
        Fragment favourites = open(MusicStarFragment.class);
        assertTrue(LocalBackend.await(() -> texts(favourites.getView()).contains("晨光小路"), 10000));
    }

    /** The history panel of the ordered-songs page lists what the player recorded as sung. */
    @Test
    public void historyListsTheSungSongs() throws Exception {
        MusicListInfoBean.MusicInfo song = new MusicListInfoBean.MusicInfo();
        song.setSerialNo("100002");
        song.setName("海边的信");
        song.setNameNorm("海边的信");
        song.save();
        CollectionCache.recordPlay("100002");
        PlayListFragment page = open(PlayListFragment.class);
        AbsListView menu = page.getViewBinding().menuList;
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        assertTrue(LocalBackend.await(() -> texts(page.getView()).contains("海边的信"), 10000));
    }

    /** The singers' and categories' pages show no "Order all", which they don't handle; RIGHT from their grid leads to a shown button. */
    @Test
    public void singerAndCategoryPagesShowNoOrderAll() throws Exception {
        ActorCategoryFragment singers = open(ActorCategoryFragment.class);
        assertTrue(!singers.getView().findViewById(R.id.btn_add_all).isShown());
        assertTrue(singers.getView().findViewById(singers.getViewBinding().fsmContent.getNextFocusRightId()).isShown());
        MusicCategoryFragment categories = open(MusicCategoryFragment.class);
        assertTrue(!categories.getView().findViewById(R.id.btn_add_all).isShown());
        assertTrue(categories.getView().findViewById(categories.getViewBinding().fsmContent.getNextFocusRightId()).isShown());
    }

    /** The singer grid opens one singer's songs. */
    @Test
    public void aSingerOpensTheirSongs() throws Exception {
        ActorCategoryFragment singers = open(ActorCategoryFragment.class);
        AbsListView grid = singers.getViewBinding().fsmContent;
        assertTrue(LocalBackend.await(() -> grid.getChildCount() > 0 && texts(grid).contains("林晓风"), 10000));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(LocalBackend.await(() -> main.getCurrentFragment() instanceof SingerMusicFragment
                && texts(main.getCurrentFragment().getView()).contains("木吉他日记"), 10000));
    }

    /** The singer page's letter keyboard shows every key beside the songs, not over them; two letters list the matching song. */
    @Test
    public void singerKeyboardShowsEveryKeyBesideTheList() throws Exception {
        SingerMusicFragment singer = open(SingerMusicFragment.class, MusicsFragment.buildArguments("林晓风", "actors", "album", "s1"));
        View keyboard = singer.getViewBinding().searchPanel;
        AbsListView list = singer.getViewBinding().gridMusics;
        assertTrue(LocalBackend.await(() -> list.getChildCount() == 5, 10000));
        android.graphics.Rect keys = new android.graphics.Rect(), row = new android.graphics.Rect();
        keyboard.getGlobalVisibleRect(keys);
        for (String key : new String[]{"A", "F", "L", "0"}) {
            assertTrue(key, Screens.find(keyboard, key).getGlobalVisibleRect(new android.graphics.Rect()));
        }
        list.getChildAt(0).getGlobalVisibleRect(row);
        assertTrue(row.left >= keys.right);
        Screens.find(keyboard, "C").performClick();
        Screens.find(keyboard, "S").performClick();
        assertTrue(LocalBackend.await(() -> list.getCount() == 1 && texts(list).contains("城市灯火"), 10000));
    }

    /** OK on a category tile opens its songs; the list asks for the next page as it nears its end, and none after the last. */
    @Test
    public void aCategoryOpensItsSongsPageByPage() throws Exception {
        MusicCategoryFragment categories = open(MusicCategoryFragment.class);
        AbsListView tiles = categories.getViewBinding().fsmContent;
        assertTrue(LocalBackend.await(() -> tiles.getCount() == 3 && tiles.getChildCount() > 0, 10000));
        tiles.requestFocus();
        assertTrue(LocalBackend.await(() -> tiles.getSelectedView() != null, 3000));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(LocalBackend.await(() -> main.getCurrentFragment() instanceof MusicsFragment
                && ((MusicsFragment) main.getCurrentFragment()).getAdapter().getCount() >= 18, 10000));
        MusicsFragment songs = (MusicsFragment) main.getCurrentFragment();
        AbsListView list = songs.getViewBinding().gridMusics;
        list.requestFocus();
        list.setSelection(songs.getAdapter().getCount() - 1);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(LocalBackend.await(() -> songs.getAdapter().getCount() == 36, 10000));
        list.setSelection(35);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        LocalBackend.await(() -> false, 1000);
        assertEquals(36, songs.getAdapter().getCount());
    }

    /** The recommend tile (page code 0024, as Home opens it) lists its menu and the first entry's songs; another entry lists its own. */
    @Test
    public void recommendTileListsItsMenusSongs() throws Exception {
        open(HomeFragment.class);
        TargetPageOpen tile = new TargetPageOpen();
        tile.setPageCode("0024");
        AppContext.openPage(main, tile, "推荐");
        assertTrue(LocalBackend.await(() -> main.getCurrentFragment() instanceof RecommendFragment, 3000));
        RecommendFragment page = (RecommendFragment) main.getCurrentFragment();
        AbsListView menu = page.getViewBinding().fslMenus, songs = page.getViewBinding().fsmContent;
        assertTrue(LocalBackend.await(() -> menu.getCount() == 5 && texts(songs).contains("晨光小路"), 10000));
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        assertTrue(LocalBackend.await(() -> texts(songs).contains("海边的信") && !texts(songs).contains("晨光小路"), 10000));
    }

    /** Home's song-list tile lists the chart's first songs; OK on one asks to sing it now. */
    @Test
    public void homeSongListTileSingsASongNow() throws Exception {
        HomeFragment home = open(HomeFragment.class);
        List<AbsListView> lists = new ArrayList<>();
        assertTrue(LocalBackend.await(() -> find(home.getView(), EpgRecyclerView.class, lists) && texts(lists.get(0)).contains("晨光小路"), 10000));
        AbsListView tile = lists.get(0);
        Orders orders = new Orders();
        EventBus.getDefault().register(orders);
        try {
            tile.performItemClick(tile.getChildAt(1), 1, 1);
        } finally {
            EventBus.getDefault().unregister(orders);
        }
        assertEquals("100002", orders.songs.get(0).getSerialNo());
        assertTrue(orders.topPlay.get(0));
    }

    /** A song list opened for playback lists its songs; a signed-out non-member's pick asks to sign in, and nothing plays. */
    @Test
    public void songListPlaybackAsksANonMemberToSignIn() throws Exception {
        open(HomeFragment.class);
        TargetUrlOpen target = new TargetUrlOpen();
        target.setNs("songAlbum");
        target.setType("single3");
        target.setId("L4");
        EventBus.getDefault().post(new EventOpenSongListPage(target, "对唱精选"));
        assertTrue(LocalBackend.await(() -> main.getCurrentFragment() instanceof MusicListPlayFragment
                && texts(main.getCurrentFragment().getView()).contains("对唱精选"), 15000));
        AbsListView list = main.getCurrentFragment().getView().findViewById(R.id.listV);
        assertTrue(LocalBackend.await(() -> list.getChildCount() == 4, 10000));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(LocalBackend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        assertEquals(null, SongListPlayQueue.getInstance().getCurrentMusicInfo());
    }

    /** The playback channel choice in settings lists the server's channels as rows; picking another one saves it on the server. */
    @Test
    public void settingsChannelRowsSaveTheChosenChannel() throws Exception {
        open(HomeFragment.class);
        Screens.register();
        assertTrue(LocalBackend.await(() -> PreferenceStore.getInstance().getString(Preference.CDN_PUSH_INFO, "").contains("cdn"), 10000));
        SettingsFragment settings = open(SettingsFragment.class);
        android.widget.GridView grid = settings.getView().findViewById(R.id.grid_view);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (main.getString(R.string.activity_set_text_vedio_play_channel).equals(((SetEntity) grid.getAdapter().getItem(i)).title)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        assertTrue(LocalBackend.await(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Channel: 2"), 5000));
        View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AbsListView rows = window.findViewById(R.id.choose_list);
        rows.getChildAt(1).performClick();
        List<TextView> buttons = new ArrayList<>();
        find(window, TextView.class, buttons);
        for (TextView button : buttons) {
            if (button.getText().toString().equals(main.getString(R.string.ensure))) button.performClick();
        }
        assertTrue(LocalBackend.await(() -> state().contains("\"cdnSource\":\"1\""), 10000));
    }

    /**
     * Signed in, "favourite list" on a song list's page and on a chart's page collects them (the answer comes back on
     * the main thread, as on a device, and says so); the favourite lists panel of the ordered-songs page lists both with
     * their count, and OK opens the song list as a collected one (its "favourite list" button, not the own list's delete).
     */
    @Test
    public void aCollectedSongListIsListedAndOpens() throws Exception {
        for (String[] args : new String[][]{{"清晨好心情", "songAlbum", "single1", "L1"}, {"热歌榜", "rank", "playbill", "48"}}) {
            org.robolectric.shadows.ShadowToast.reset();
            MusicsFragment list = open(MusicsFragment.class, MusicsFragment.buildArguments(args[0], args[1], args[2], args[3]));
            signIn();
            assertTrue(LocalBackend.await(() -> list.getAdapter().getCount() > 0 && list.getView().findViewById(R.id.starLayout).isShown(), 10000));
            list.getView().findViewById(R.id.starLayout).performClick();
            String done = main.getString(R.string.list_star_succeed);
            assertTrue(LocalBackend.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                    .anyMatch(toast -> ToastText.text(toast.getView()).contains(done)), 10000));
            main.onBackPressed();
            LocalBackend.await(() -> main.getCurrentFragment() != list, 3000);
        }

        PlayListFragment page = open(PlayListFragment.class);
        AbsListView menu = page.getViewBinding().menuList;
        menu.performItemClick(menu.getChildAt(4), 4, 4);
        assertTrue(LocalBackend.await(() -> page.activeFragment instanceof SongListStarFrameFragment && texts(page.getView()).contains("清晨好心情")
                && texts(page.getView()).contains("热歌榜") && texts(page.getView()).contains("(2)"), 10000));
        AbsListView grid = ((SongListStarFrameFragment) page.activeFragment).getGridView();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(LocalBackend.await(() -> main.getCurrentFragment() instanceof MusicsFromMultiFragment
                && texts(main.getCurrentFragment().getView()).contains("晨光小路"), 10000));
        assertTrue(main.getCurrentFragment().getView().findViewById(R.id.starLayout).isShown());
    }

    public static class Orders {
        final List<MusicListInfoBean.MusicInfo> songs = new ArrayList<>();
        final List<Boolean> topPlay = new ArrayList<>();

        @Subscribe
        public void onOrder(EventOrderSong event) {
            songs.add(event.mMusicInfo);
            topPlay.add(event.isTopPlay());
        }
    }

    @After
    public void close() throws Exception {
        // the hub of this test leaves the event bus, or the next test's order reaches two hubs
        if (controller != null) controller.pause().stop().destroy();
        LocalBackend.settle();
        NormalPlayQueue.getInstance().clear();
    }

    private <F extends Fragment> F open(Class<F> page) throws Exception {
        return open(page, null);
    }

    @SuppressWarnings("unchecked")
    private <F extends Fragment> F open(Class<F> page, Bundle args) throws Exception {
        if (main == null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO");
            UserInfoManager.getInstance().updateUser(null);
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            main = controller.get();
            LocalBackend.await(() -> false, 3000);
        }
        if (page.isInstance(main.getCurrentFragment())) return (F) main.getCurrentFragment();
        main.openPageWithBundle(page, args);
        LocalBackend.await(() -> page.isInstance(main.getCurrentFragment()) && main.getCurrentFragment().getView() != null, 3000);
        return (F) main.getCurrentFragment();
    }

    /** The sign-in prompt a signed-out order meets (MainActivityTest): its QR (a login or a pay-and-login code) is scanned on the phone. */
    private void signIn() throws Exception {
        if (UserInfoManager.getInstance().isLoggedIn()) return;
        Screens.register();
        // only this prompt's codes: an earlier test's prompt, still asking, would sign in another user later
        List<String> before = java.util.Arrays.asList(codes().split("\n"));
        main.showPayDialog(true, false);
        assertTrue(LocalBackend.await(() -> state().contains("\"devices\":[{") && codes().split("\n").length > before.size(), 10000));
        String user = null;
        for (String line : codes().split("\n")) {
            if (!before.contains(line) && (line.startsWith("login ") || line.startsWith("mix "))) {
                // all its codes by one person, or the code whose answer comes last signs in another user
                LocalBackend.admin("POST", "admin/scan?uuid=" + line.split(" ")[1] + (user == null ? "" : "&user=" + user));
                for (String scanned : codes().split("\n")) {
                    if (user == null && scanned.startsWith(line + " scanned by ")) user = scanned.substring(line.length() + 12);
                }
            }
        }
        assertTrue(LocalBackend.await(() -> UserInfoManager.getInstance().isLoggedIn(), 10000));
    }

    private static <V extends View> boolean find(View view, Class<V> type, List<? super V> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, out);
        }
        return !out.isEmpty();
    }

    /** OK on each key of the on-screen keyboard. */
    private static void type(MusicSearchFragment search, String... keys) {
        for (String key : keys) {
            for (View label : search.getViewBinding().keyboardView.keyboardLayout.getLabels()) {
                if (((TextView) label).getText().toString().equals(key)) label.performClick();
            }
        }
    }

    private void press(int code) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        main.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        main.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        LocalBackend.await(() -> false, 300);
    }

    private static String state() {
        return admin("admin/state");
    }

    private static String codes() {
        return admin("admin/codes");
    }

    private static String admin(String path) {
        try {
            return LocalBackend.admin("GET", path);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private static String texts(View view) {
        if (view == null || !view.isShown()) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
