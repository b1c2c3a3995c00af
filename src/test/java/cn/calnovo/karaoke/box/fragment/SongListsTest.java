package cn.calnovo.karaoke.box.fragment;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.player.core.NormalPlayQueue;
import cn.calnovo.karaoke.box.storage.CollectionCache;
import cn.calnovo.karaoke.box.service.MainService;
import cn.calnovo.karaoke.box.utils.DeviceInfo;
import cn.calnovo.karaoke.box.utils.UserInfoManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The song screens (issue 6), opened through MainActivity as Home opens them, against the local server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SongListsTest {
    private MainActivity main;

    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    /** J1: empty input shows the recommended list; pinyin initials list the matching song; no match shows the empty state. */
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

    /** J2: OK on a row asks a signed-out user to sign in, then orders the song (the queue page lists it); star collects it on the server and the favourites list it. */
    @Test
    public void orderAndStarASong() throws Exception {
        MusicSearchFragment search = open(MusicSearchFragment.class);
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), MainService.class)
                .setAction("ACTION_REGISTER_DEVICE"));
        assertTrue(LocalBackend.await(() -> String.valueOf(DeviceInfo.getInstance().getSn()).startsWith("SN"), 15000));
        AbsListView list = search.getViewBinding().musicListView;
        type(search, "C", "G", "X", "L");
        assertTrue(LocalBackend.await(() -> list.getCount() == 1 && list.getChildCount() == 1, 10000));
        list.requestFocus();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // the sign-in QR (a login or pay-and-login code), scanned on the phone
        assertTrue(LocalBackend.await(() -> !http("GET", "admin/codes").isEmpty(), 10000));
        for (String line : http("GET", "admin/codes").split("\n")) {
            if (line.startsWith("login ") || line.startsWith("mix ")) http("POST", "admin/scan?uuid=" + line.split(" ")[1]);
        }
        assertTrue(LocalBackend.await(() -> UserInfoManager.getInstance().isLoggedIn() && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()), 10000));

        list.requestFocus();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(LocalBackend.await(() -> NormalPlayQueue.getInstance().containsSerialNo("100001"), 10000));
        // OK over the row's star, as the list hands it on
        View row = list.getChildAt(0);
        search.onItemInnerClick(list, row, 0, 0, row.findViewById(R.id.fiv_song_star));
        assertTrue(LocalBackend.await(() -> http("GET", "admin/state").contains("\"favourites\":[\"100001\"]"), 10000));

        Fragment queue = open(PlayListFragment.class);
        assertTrue(LocalBackend.await(() -> texts(queue.getView()).contains("晨光小路"), 10000));
        Fragment favourites = open(MusicStarFragment.class);
        assertTrue(LocalBackend.await(() -> texts(favourites.getView()).contains("晨光小路"), 10000));
    }

    /** J15: the history panel of the ordered-songs page lists what the player recorded as sung. */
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

    /** J5, J6: the singer grid opens one singer's songs. */
    @Test
    public void aSingerOpensTheirSongs() throws Exception {
        ActorCategoryFragment singers = open(ActorCategoryFragment.class);
        AbsListView grid = singers.getViewBinding().fsmContent;
        assertTrue(LocalBackend.await(() -> grid.getChildCount() > 0 && texts(grid).contains("林晓风"), 10000));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(LocalBackend.await(() -> main.getCurrentFragment() instanceof SingerMusicFragment
                && texts(main.getCurrentFragment().getView()).contains("木吉他日记"), 10000));
    }

    /** J7, J4: a category tile opens its songs; the list asks for the next page as it nears its end, and none after the last. */
    @Test
    public void aCategoryOpensItsSongsPageByPage() throws Exception {
        MusicCategoryFragment categories = open(MusicCategoryFragment.class);
        AbsListView tiles = categories.getViewBinding().fsmContent;
        assertTrue(LocalBackend.await(() -> tiles.getCount() == 3 && tiles.getChildCount() > 0, 10000));
        tiles.performItemClick(tiles.getChildAt(0), 0, 0);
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

    @SuppressWarnings("unchecked")
    private <F extends Fragment> F open(Class<F> page) throws Exception {
        if (main == null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO");
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            LocalBackend.await(() -> false, 3000);
        }
        main.openPageWithBundle(page, null);
        LocalBackend.await(() -> page.isInstance(main.getCurrentFragment()) && main.getCurrentFragment().getView() != null, 3000);
        return (F) main.getCurrentFragment();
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

    private static String http(String method, String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("karaoke.server") + path).openConnection();
            c.setRequestMethod(method);
            return new String(c.getInputStream().readAllBytes(), "UTF-8");
        } catch (Exception e) {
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
