/*
 * Tests the heart-rate entry of the settings page. Each test builds MainActivity, signs in a user
 * with a given vipStatus, opens SettingsFragment and clicks the grid item whose title matches the
 * heart-rate string. The chooser is then found as the latest dialog holding the device list. A
 * Band made with the application is ticked inside wait conditions so it can be found and
 * connected; without ticks it is never found. Reported events are collected through a Track
 * intercept, and HeartRateTestSupport is reset before each test.
 */
package cn.calnovo.karaoke.box.fragment;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.model.lang.SetEntity;
import cn.calnovo.karaoke.box.model.net.UserBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.singdancerap.HeartRateTestSupport;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import cn.calnovo.track.Track;
import cn.calnovo.track.TrackEvent;
import tv.Band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The heart-rate entry in the settings and its band chooser. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HeartRateSettingsTest {
    /**
     * Set by openSettings. page and clickHeartRateEntry read it, so openSettings must run first in
     * each test.
     */
    private MainActivity activity;

    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    @Before
    public void reset() throws Exception {
        // Runs before each test, so the tests do not share heart-rate state.
        HeartRateTestSupport.reset();
    }

    /** Billing answers unpaid, so a non-member's OK on the entry opens the payment page, not the chooser. */
    @Test
    public void aNonMemberIsSentToPayment() throws Exception {
        openSettings(user(-1));
        clickHeartRateEntry();
        assertTrue(LocalBackend.await(() -> page() instanceof PaymentFragment, 3000));
        // The latest dialog, if any, must not be the chooser, since only the chooser holds
        // lv_devices.
        assertTrue(ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(R.id.lv_devices) == null);
    }

    /** A member's chooser lists the band within its refresh; OK connects it, it is remembered and reported. */
    @Test
    public void aMemberFindsConnectsAndRemembersTheBand() throws Exception {
        // Made before the screen opens, so the chooser's search can find it once it is ticked.
        Band band = new Band(RuntimeEnvironment.getApplication(), 96);
        List<TrackEvent> sent = captureTracking();
        openSettings(user(1));
        Dialog chooser = openChooser();
        ListView list = chooser.findViewById(R.id.lv_devices);
        // Ticking inside the condition advances the band on every poll until a device row appears
        // or 5 s pass.
        assertTrue(LocalBackend.await(() -> { band.tick(); return list.getChildCount() > 0; }, 5000));
        assertEquals("HR Band", text(list.getChildAt(0), R.id.tv_device_name));

        list.setSelection(0);
        list.requestFocus();
        // With row 0 selected and the list focused, a center key DOWN then UP acts as OK on that
        // row.
        chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        String connected = activity.getString(R.string.heart_rate_device_connected);
        assertTrue(LocalBackend.await(() -> { band.tick(); return connected.equals(text(chooser, R.id.tv_search_status)); }, 5000));
        // The connected band's address must be saved under HEART_RATE_LAST_DEVICE_ADDRESS.
        assertEquals(Band.ADDRESS, PreferenceStore.getInstance().getString(Preference.HEART_RATE_LAST_DEVICE_ADDRESS, null));

        // Flushing sends queued events now, so they reach the intercept within the wait.
        Track.getInstance().flush();
        // Two separate events are needed: one whose values include "0071", and one holding both
        // "heart_rate" and "1".
        assertTrue(LocalBackend.await(() -> tracked(sent, "0071") && tracked(sent, "heart_rate", "1"), 3000));
    }

    /** The switch turns the feature on only for a signed-in user; signed out it springs back off. */
    @Test
    public void theFeatureSwitchNeedsASignedInUser() throws Exception {
        openSettings(user(1));
        Dialog chooser = openChooser();
        SwitchCompat feature = chooser.findViewById(R.id.sw_heart_rate_feature);
        feature.performClick();
        // The condition never holds, so this only waits about 300 ms for the click to take effect.
        LocalBackend.await(() -> false, 300);
        assertTrue(feature.isChecked());
        assertEquals("true", PreferenceStore.getInstance().getString(Preference.HEART_RATE_FEATURE_ENABLED, null));

        // This click turns the feature off while still signed in. The click after signing out then
        // tries to turn it on again.
        feature.performClick();
        UserInfoManager.getInstance().updateUser(null); // signed out
        feature.performClick();
        LocalBackend.await(() -> false, 300);
        assertFalse(feature.isChecked());
        assertEquals("false", PreferenceStore.getInstance().getString(Preference.HEART_RATE_FEATURE_ENABLED, null));
    }

    /** With no band in range, after 15 s the chooser turns to the mini-program guide and shows the server's bind QR code. */
    @Test
    public void nothingFoundTurnsToTheMiniProgramQrCode() throws Exception {
        // The band is made so BLE is on, but it is never ticked, so no device is ever found.
        new Band(RuntimeEnvironment.getApplication(), 96); // BLE on, the band never comes in range (no tick)
        openSettings(user(1));
        Dialog chooser = openChooser();
        View qr = chooser.findViewById(R.id.heart_rate_qr_content);
        LocalBackend.await(() -> false, 500);
        assertFalse(qr.isShown());
        // Moves the paused main looper's clock 15 s ahead, running the chooser's delayed switch to
        // the QR page without real waiting.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(15));
        ImageView code = chooser.findViewById(R.id.iv_heart_rate_bind_qr);
        assertTrue(LocalBackend.await(() -> qr.isShown() && code.getDrawable() instanceof BitmapDrawable, 5000));
        assertFalse(chooser.findViewById(R.id.heart_rate_ble_content).isShown());
    }

    /**
     * The tests pass 1 for a paid member and -1 for a non-member.
     */
    private static UserBean user(int vipStatus) {
        UserBean user = new UserBean();
        user.uuid = "USER-HEART";
        user.nickName = "Heart";
        user.vipStatus = vipStatus;
        return user;
    }

    private void openSettings(UserBean user) throws Exception {
        // After setup the test waits 1.5 s before changing the user, so startup work runs before
        // the sign-in.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalBackend.await(() -> false, 1500);
        UserInfoManager.getInstance().updateUser(user);
        activity.openPage(SettingsFragment.class);
        assertTrue(LocalBackend.await(() -> page() instanceof SettingsFragment, 3000));
    }

    private void clickHeartRateEntry() {
        GridView grid = page().getView().findViewById(R.id.grid_view);
        String title = activity.getString(R.string.activity_set_text_heart_rate_detection);
        // Checks grid items in adapter order and clicks the first whose title matches. If none
        // matches, it fails with an AssertionError.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (title.equals(((SetEntity) grid.getAdapter().getItem(i)).title)) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no heart-rate entry in the settings");
    }

    private Dialog openChooser() throws Exception {
        clickHeartRateEntry();
        // The latest dialog counts only once it holds lv_devices, which tells the chooser apart
        // from other dialogs.
        assertTrue(LocalBackend.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.lv_devices) != null, 3000));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the last SettingsFragment or PaymentFragment in the manager's list, or null if there
     * is none. Other fragments are ignored.
     */
    private Fragment page() {
        Fragment top = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment || f instanceof PaymentFragment) top = f;
        }
        return top;
    }

    /**
     * Takes a Dialog or a View. Any other root type fails the cast, and an id not found gives
     * null.
     */
    private static String text(Object root, int id) {
        TextView view = root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((View) root).findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** What the app reports to the analytics service, as the service receives it. */
    private static List<TrackEvent> captureTracking() {
        List<TrackEvent> sent = new ArrayList<>();
        // The intercept may run on a sender thread while tracked reads the list, so both lock the
        // same list.
        Track.getInstance().setTrackIntercept(list -> {
            synchronized (sent) {
                sent.addAll(list);
            }
            return null;
        });
        return sent;
    }

    /**
     * True if any single event's values contain all the given strings, in any order.
     */
    private static boolean tracked(List<TrackEvent> sent, String... values) {
        synchronized (sent) {
            for (TrackEvent event : sent) {
                if (event.getValues().containsAll(java.util.Arrays.asList(values))) return true;
            }
        }
        return false;
    }
}
