package cn.calnovo.karaoke.box.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Locale;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.model.lang.SetEntity;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.presentation.PresentationManager;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.utils.APPUtils;
import cn.calnovo.karaoke.box.utils.kotlin.ConfigInfoUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings grid opened from Home's Settings button, and the network-check page. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SettingsFragmentTest {
    private MainActivity activity;

    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    /** Decoder: the choice is saved and becomes the player type; System settings opens Android's; heart rate meets a non-member with the VIP notice. */
    @Test
    public void theTilesDoTheirActions() throws Exception {
        GridView grid = openSettings();

        click(grid, R.string.activity_set_text_decoder);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_decode_set_common_ijk).performClick();
        button(dialog.getWindow().getDecorView(), "OK").performClick();
        assertTrue(LocalBackend.await(() -> "2".equals(PreferenceStore.getInstance().getString(Preference.USER_DECODE_MODE, "0")), 5000));
        assertEquals(2, APPUtils.getPlayerType(activity));

        click(grid, R.string.activity_set_text_system);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_SETTINGS, started.getAction());

        click(grid, R.string.activity_set_text_heart_rate_detection);
        assertTrue(LocalBackend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "You are not a VIP yet. Open VIP to sing every song.") != null, 3000));
    }

    /**
     * Six quick Downs (the first opens the series, five more count) turn the HTTP-DNS switch on and show the
     * network-check tile, which opens the DNS page; five do not.
     */
    @Test
    public void sixQuickDownsRevealTheNetworkCheck() throws Exception {
        GridView grid = openSettings();
        String title = activity.getString(R.string.activity_set_text_check_net);
        assertEquals(-1, position(grid, title));
        LocalBackend.await(() -> false, 1100); // a pause before the series, as a person makes
        for (int i = 0; i < 6; i++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
            if (i == 4) assertFalse(LocalBackend.await(() -> position(grid, title) >= 0, 300));
        }
        assertTrue(LocalBackend.await(() -> position(grid, title) >= 0, 2000));

        click(grid, R.string.activity_set_text_check_net);
        assertTrue(LocalBackend.await(() -> activity.currentFragment instanceof NetworkCheckFragment, 3000));
        // The DNS tile: the same choice is not saved, another one is.
        activity.currentFragment.getView().findViewById(R.id.check_dns_layout).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dns = ShadowDialog.getLatestDialog();
        button(dns.getWindow().getDecorView(), "OK").performClick();
        assertEquals("0", PreferenceStore.getInstance().getString(Preference.USER_DNS_MODE, "0"));
        activity.currentFragment.getView().findViewById(R.id.check_dns_layout).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        dns = ShadowDialog.getLatestDialog();
        dns.findViewById(R.id.dialog_dns_mode_set_baidu).performClick();
        button(dns.getWindow().getDecorView(), "OK").performClick();
        assertEquals("2", PreferenceStore.getInstance().getString(Preference.USER_DNS_MODE, "0"));
    }

    /** The video-quality tile turns UHD on after its notice, then off: the server keeps the codec and the tile's icon follows. */
    @Test
    public void theUhdTileTogglesTheVideoCodec() throws Exception {
        GridView grid = openSettings();
        String title = activity.getString(R.string.videoplay_controllay_definition_set);
        for (String codec : new String[]{"2", "1"}) {
            click(grid, R.string.videoplay_controllay_definition_set);
            button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();
            assertTrue(LocalBackend.await(() -> codec.equals(device().getJSONObject("player").getString("videoCodec")), 5000));
            int icon = "2".equals(codec) ? R.drawable.videoplay_uhd_on : R.drawable.videoplay_uhd_off;
            assertTrue(LocalBackend.await(() -> ((SetEntity) grid.getAdapter().getItem(position(grid, title))).resId == icon, 3000));
            LocalBackend.await(() -> false, 1100); // the app refuses a key function within 1 s of the last one
        }
    }

    /** The second-screen dialog opens on the stored choice; OK on it keeps it, OK on the other switches to it. */
    @Test
    public void theSecondScreenChoiceIsSavedAsConfirmed() throws Exception {
        GridView grid = openSettings();
        PresentationManager.INSTANCE.setEnabled(activity, true); // "Different content", as on a new box
        String title = activity.getString(R.string.activity_set_text_splitscreen);
        for (boolean diff : new boolean[]{true, false}) {
            click(grid, R.string.activity_set_text_splitscreen);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!diff) dialog.findViewById(R.id.dialog_splitscreen_same).performClick();
            button(dialog.getWindow().getDecorView(), "OK").performClick();
            assertEquals(diff, PresentationManager.INSTANCE.isEnabledInPrefs(activity));
        }
        assertEquals(activity.getString(R.string.activity_set_text_splitscreen_same),
                ((SetEntity) grid.getAdapter().getItem(position(grid, title))).subtitle);
    }

    /** A page takes the box's language before it draws: simplified Chinese, as the box is not simulated. */
    @Test
    public void pagesTakeTheBoxLanguage() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Locale.SIMPLIFIED_CHINESE, activity.getResources().getConfiguration().locale);
    }

    @After
    public void close() throws Exception {
        if (activity != null) activity.finish();
        LocalBackend.settle();
    }

    /** This box as the local server keeps it. */
    private static JSONObject device() {
        try {
            for (Object d : JSON.parseObject(LocalBackend.admin("GET", "admin/state")).getJSONArray("devices")) {
                if (((JSONObject) d).getBooleanValue("current")) return (JSONObject) d;
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        throw new AssertionError("no device registered");
    }

    private GridView openSettings() throws Exception {
        activity = PaymentFragmentTest.home();
        // The channel and video-quality tiles act on what the registered device fetched: the CDN list and the config.
        LocalBackend.await(() -> !PreferenceStore.getInstance().getString(Preference.CDN_PUSH_INFO, "").isEmpty()
                && ConfigInfoUtil.Companion.getInstance().getConfig(activity) != null, 5000);
        activity.openPage(SettingsFragment.class);
        assertTrue(LocalBackend.await(() -> activity.currentFragment instanceof SettingsFragment, 3000));
        return activity.currentFragment.getView().findViewById(R.id.grid_view);
    }

    private void click(GridView grid, int titleRes) {
        int position = position(grid, activity.getString(titleRes));
        assertTrue(position >= 0);
        grid.performItemClick(grid.getChildAt(position), position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens Settings in the hub and presses OK on the tile with this title. */
    public static void clickTile(MainActivity activity, int titleRes) throws Exception {
        activity.openPage(SettingsFragment.class);
        assertTrue(LocalBackend.await(() -> activity.currentFragment instanceof SettingsFragment, 3000));
        GridView grid = activity.currentFragment.getView().findViewById(R.id.grid_view);
        int position = position(grid, activity.getString(titleRes));
        assertTrue(position >= 0);
        grid.performItemClick(grid.getChildAt(position), position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static int position(GridView grid, String title) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (title.equals(((SetEntity) grid.getAdapter().getItem(i)).title)) return i;
        }
        return -1;
    }

    private static View button(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
