/*
 * Tests the splash screen against a local backend started once for the class, with the storage and
 * recording permissions granted before each launch. The first test launches with no saved consent
 * and follows the privacy dialog: Agree stores the consent, a serial starting with "SN" arrives,
 * and MainActivity is started. The second checks the policy text fits the dialog's width. The
 * third presets consent and sends a musicAdd deep link in the launch intent, then expects
 * MainActivity on the player page and seven queued songs.
 */
package cn.calnovo.karaoke.box.activity;

import android.app.Dialog;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.Screens;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.utils.DeviceInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In PAUSED looper mode, posted main-thread work runs only when the looper is advanced, so the
 * tests poll with timeouts instead of checking right after each action.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SplashActivityTest {
    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    @Test
    public void firstRunAsksForPrivacyConsentThenRegistersAndOpensTheMainScreen() throws Exception {
        // the box grants what the manifest asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The boolean result is ignored here; the assertion below is what fails if no dialog
        // appeared within the three seconds.
        LocalBackend.await(() -> ShadowDialog.getLatestDialog() != null, 3000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("privacy dialog", dialog);
        // Both buttons are looked up by their text in the dialog's whole view tree; only Agree is
        // kept, while Exit only has to exist.
        View agree = Screens.find(dialog.getWindow().getDecorView(), "Agree");
        assertNotNull(Screens.find(dialog.getWindow().getDecorView(), "Exit"));

        agree.performClick();

        // Consent is kept as the string "true"; the "false" default makes a missing key fail the
        // check.
        assertEquals("true", PreferenceStore.getInstance().getString("PRIVACY_PROTOCOL_IS_AGREE", "false"));
        // A serial with the "SN" prefix is the sign that registration with the local backend
        // finished.
        assertTrue(LocalBackend.await(() -> DeviceInfo.getInstance().getSn().startsWith("SN"), 15000));
        // config, then the advert's countdown, then the main screen
        assertTrue(LocalBackend.await(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000));
        // peekNextStartedActivity in the wait leaves the intent queued, so getNextStartedActivity
        // can still take it here.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** The privacy dialog shows each policy line whole, inside the dialog. */
    @Test
    public void thePrivacyDialogShowsItsTextWhole() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO");
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Waits for the policy's first heading, which shows the dialog has its content.
        assertTrue(LocalBackend.await(() -> Screens.dialogShows("1. What the app collects"), 3000));
        View policy = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.dialog_universal_content);
        android.graphics.Rect shown = new android.graphics.Rect();
        // getGlobalVisibleRect returns false when none of the view is on screen; otherwise it
        // fills in the visible part.
        assertTrue(policy.getGlobalVisibleRect(shown));
        // Equal widths mean no part of a line is cut off at the sides; the height is not compared.
        assertEquals(policy.getWidth(), shown.width());
    }

    /** A musicAdd launch (a deep link) puts the list's songs in the play list and opens the hub on the player page. */
    @Test
    public void aMusicAddLaunchQueuesTheSongAndOpensThePlayer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO");
        PreferenceStore.getInstance().putString("USER_CLEAR", "true");
        // With consent already stored, the launch skips the privacy dialog that the first test
        // goes through.
        PreferenceStore.getInstance().putString("PRIVACY_PROTOCOL_IS_AGREE", "true");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new android.content.Intent()
                .putExtra("data", "{\"version\":0,\"function\":\"musicAdd\",\"skipAd\":\"true\",\"data\":{\"id\":\"L1\"}}"))
                .setup().get();
        assertTrue(LocalBackend.await(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000));
        android.content.Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The extra itself is the failure message, so a wrong page code shows the whole payload.
        assertTrue(main.getStringExtra("data"), main.getStringExtra("data").contains("\"pageCode\":\"0002\""));
        // Seven rows in the play list table are the songs queued from list L1.
        assertEquals(7, com.raizlabs.android.dbflow.sql.language.SQLite.select()
                .from(cn.calnovo.karaoke.box.model.dao.TablePlayList.class).queryList().size());
    }
}
