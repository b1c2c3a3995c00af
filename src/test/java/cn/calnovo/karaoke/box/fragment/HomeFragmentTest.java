package cn.calnovo.karaoke.box.fragment;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import com.calnovo.epg.view.EpgItemView;
import com.calnovo.epg.view.recyclerview.EpgRecyclerView;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.Screens;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.model.net.UserBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.player.advise.PlayDispatcherType;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.utils.UserInfoManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Moving about Home with the remote's keys. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class HomeFragmentTest {
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    @After
    public void close() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        LocalBackend.settle();
    }

    /**
     * From the first tile Up reaches the tabs, then the header's VIP area; Right walks the header to Settings, whose OK
     * opens the settings page; back at Home, OK on a page tile (D1, pageOpen 0019) opens its page, with the phone song-choosing QR code (D4).
     */
    @Test
    public void upReachesTheHeaderAndItsSettingsAndATileOpensItsPage() throws Exception {
        controller = Screens.start(null, null);
        MainActivity main = controller.get();
        assertTrue(LocalBackend.await(() -> focused(main) instanceof EpgItemView, 10000));
        for (int i = 0; i < 4 && focusedId(main) != R.id.headerVIPLayout; i++) Screens.press(main, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(R.id.headerVIPLayout, focusedId(main));
        for (int i = 0; i < 4 && focusedId(main) != R.id.fragment_maintitle_setlay; i++) Screens.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(R.id.fragment_maintitle_setlay, focusedId(main));
        Screens.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(LocalBackend.await(() -> main.getCurrentFragment() instanceof SettingsFragment, 3000));

        Screens.press(main, KeyEvent.KEYCODE_BACK);
        assertTrue(LocalBackend.await(() -> main.getCurrentFragment() instanceof HomeFragment, 3000));
        EpgItemView categories = tile(main.getWindow().getDecorView(), "0019");
        categories.requestFocus();
        Screens.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(LocalBackend.await(() -> main.getCurrentFragment() instanceof MusicCategoryFragment, 3000));
        // the page shows the phone song-choosing QR code the server's music/qrcode gives (D4)
        assertTrue(LocalBackend.await(() -> main.findViewById(R.id.ivQrCode) != null
                && ((android.widget.ImageView) main.findViewById(R.id.ivQrCode)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable, 5000));
    }

    /**
     * Up from the first tile reaches the tab bar, Right switches to the second tab, whose tiles come from the server's tab
     * answer; OK on its VIP-only tile sends a signed-in non-member to the payment page.
     */
    @Test
    public void rightSwitchesTheTabAndAVipOnlyTileLeadsToPayment() throws Exception {
        UserBean nonMember = new UserBean();
        nonMember.uuid = "USER-T";
        nonMember.vipStatus = -1;
        controller = Screens.start(null, nonMember);
        MainActivity main = controller.get();
        assertTrue(LocalBackend.await(() -> focused(main) instanceof EpgItemView, 10000));
        for (int i = 0; i < 4 && !Screens.contains(focused(main), "精选"); i++) Screens.press(main, KeyEvent.KEYCODE_DPAD_UP);
        Screens.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(Screens.contains(focused(main), "歌单"));
        assertTrue(LocalBackend.await(() -> tile(main.getWindow().getDecorView(), "摇滚现场") != null, 10000));
        EpgItemView vipOnly = tile(main.getWindow().getDecorView(), "摇滚现场");
        vipOnly.requestFocus();
        Screens.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(LocalBackend.await(() -> main.getCurrentFragment() instanceof PaymentFragment, 3000));
    }

    /**
     * The page's gradient (the server's bgColor) lies behind the tiles, and the other tab's once Right switches
     * the tab.
     */
    @Test
    public void eachTabShowsItsPageGradientBehindTheTiles() throws Exception {
        controller = Screens.start(null, null);
        MainActivity main = controller.get();
        assertTrue(LocalBackend.await(() -> focused(main) instanceof EpgItemView, 10000));
        assertTrue(LocalBackend.await(() -> backgroundShows(main, "#1A2852"), 3000));
        for (int i = 0; i < 4 && !Screens.contains(focused(main), "精选"); i++) Screens.press(main, KeyEvent.KEYCODE_DPAD_UP);
        Screens.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(LocalBackend.await(() -> backgroundShows(main, "#3A1A52"), 3000));
    }

    /**
     * D16: a member whose VIP ends within 15 days, with reminders on, is offered a renewal when Home opens; Renew now
     * opens the payment page.
     */
    @Test
    public void aMemberWhoseVipEndsWithinFifteenDaysIsOfferedARenewal() throws Exception {
        UserBean member = new UserBean();
        member.uuid = "USER-T";
        member.vipStatus = 1; // test code only: a paid member
        member.expireTime = System.currentTimeMillis() + Duration.ofDays(10).toMillis();
        member.isRemind = true;
        // a registered box with the server's config (with its current time), as the splash leaves it for the main screen
        Screens.register();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        app.startService(new android.content.Intent(app, cn.calnovo.karaoke.box.service.MainService.class).setAction("ACTION_GET_CONFIGER"));
        assertTrue(LocalBackend.await(() -> cn.calnovo.karaoke.box.utils.kotlin.ConfigInfoUtil.Companion.getInstance().getConfig(null) != null, 5000));
        controller = Screens.start(null, member);
        MainActivity main = controller.get();
        assertTrue(LocalBackend.await(() -> Screens.inDialogs(main.getString(R.string.dialog_close_expire)) != null, 5000));
        Screens.inDialogs(main.getString(R.string.dialog_choice_renew)).performClick();
        assertTrue(LocalBackend.await(() -> main.getCurrentFragment() instanceof PaymentFragment, 3000));
    }

    /**
     * The screen saver: idle at Home for the server's interval (set short here) while the carousel
     * plays, the 60 s check shows it; Back dismisses it and the check starts again.
     */
    @Test
    public void theScreenSaverShowsAfterTheIdleIntervalAndBackDismissesIt() throws Exception {
        LocalBackend.admin("POST", "admin/saver?interval=1");
        try {
            controller = Screens.start(null, null);
            assertTrue(LocalBackend.await(() -> PlayerManager.getInstance().getDispatcherType() == PlayDispatcherType.LOOP, 10000));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertTrue(LocalBackend.await(() -> Screens.dialogShows("Press OK to see more"), 3000));

            Dialog saver = ShadowDialog.getLatestDialog();
            saver.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            saver.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(LocalBackend.await(() -> !saver.isShowing(), 3000));
            LocalBackend.await(() -> false, 1100); // idle for the interval again (wall clock)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertTrue(LocalBackend.await(() -> Screens.dialogShows("Press OK to see more"), 3000));
        } finally {
            LocalBackend.admin("POST", "admin/saver?interval=300");
        }
    }

    /** Signing in on Home greets the user with the banner (nickname on its gradient), which then hides. */
    @Test
    public void signingInOnHomeShowsTheWelcomeBannerWhichThenHides() throws Exception {
        controller = Screens.start(null, null);
        MainActivity main = controller.get();
        View banner = main.findViewById(R.id.cl_welcome);
        UserBean user = new UserBean();
        user.uuid = "USER-T";
        user.nickName = "K歌用户T";
        UserInfoManager.getInstance().updateUser(user);
        assertTrue(LocalBackend.await(banner::isShown, 3000));
        assertTrue(banner.getBackground() instanceof android.graphics.drawable.GradientDrawable);
        assertEquals("K歌用户T", ((TextView) main.findViewById(R.id.tv_user_name)).getText().toString());
        assertTrue(LocalBackend.await(() -> !banner.isShown(), 5000));
    }

    /** Home's player window (marquee, video, PAUSED image) lies inside the player tile. */
    @Test
    public void thePlayerWindowLiesInsideItsTile() throws Exception {
        controller = Screens.start(null, null);
        MainActivity main = controller.get();
        View decor = main.getWindow().getDecorView();
        View player = main.findViewById(R.id.activity_main_player_container);
        android.graphics.Canvas frame = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1920, 1080, android.graphics.Bitmap.Config.ARGB_8888));
        // the screen draws its frames, and the page's layout reports its player tile in view as it draws
        assertTrue(LocalBackend.await(() -> {
            decor.draw(frame);
            return tile(decor, "播放") != null && player.getWidth() < decor.getWidth();
        }, 10000));
        assertTrue(windowRect(tile(decor, "播放")).contains(windowRect(player)));
    }

    /** LEFT on Home's song-list tile goes, by Home's row scan, to the tile beside it in its row (the player's). */
    @Test
    public void leftFromTheSongListGoesToTheTileBesideItInItsRow() throws Exception {
        controller = Screens.start(null, null);
        MainActivity main = controller.get();
        View decor = main.getWindow().getDecorView();
        assertTrue(LocalBackend.await(() -> tile(decor, "musicListStyle") != null, 10000));
        View list = tile(decor, "musicListStyle").getChildAt(1);
        assertTrue(list instanceof EpgRecyclerView && list.requestFocus());
        // the activity hands the key to Home before its views: Home's row scan takes it (not the page's own focus search)
        assertTrue(((HomeFragment) main.getCurrentFragment()).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertEquals(tile(decor, "播放"), focused(main));
    }

    private static android.graphics.Rect windowRect(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new android.graphics.Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private static View focused(MainActivity main) {
        return main.getWindow().getDecorView().findFocus();
    }

    private static int focusedId(MainActivity main) {
        View view = focused(main);
        return view == null ? View.NO_ID : view.getId();
    }

    /** Whether Home's background is a gradient starting with the colour. */
    private static boolean backgroundShows(MainActivity main, String color) {
        android.graphics.drawable.Drawable background = main.findViewById(R.id.iv_content_bg).getBackground();
        return background instanceof android.graphics.drawable.GradientDrawable
                && ((android.graphics.drawable.GradientDrawable) background).getColors()[0] == android.graphics.Color.parseColor(color);
    }

    private static EpgItemView tile(View view, String pageCode) {
        if (view instanceof EpgItemView && ((EpgItemView) view).getEpgChild() != null
                && String.valueOf(((EpgItemView) view).getEpgChild().getData()).contains(pageCode)) return (EpgItemView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EpgItemView found = tile(((ViewGroup) view).getChildAt(i), pageCode);
                if (found != null) return found;
            }
        }
        return null;
    }
}
