/*
 * Tests PaymentPopupManager's upsell popup, which counts openings of PaymentFragment and, once the
 * configured trigger count is reached on a configured weekday, shows a dialog with a pay QR
 * instead of the page. The config is either set directly on the singleton or fetched from
 * LocalBackend when the hub starts through Screens.start. Every opening passes forceEnter and
 * leaves with BACK before the next one. The @After hook clears the singleton's config and count so
 * neither carries into another test.
 */
package cn.calnovo.karaoke.box.payment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Collections;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.Screens;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.fragment.PaymentFragment;
import cn.calnovo.karaoke.box.model.net.PaymentPopupConfigBean;
import cn.calnovo.karaoke.box.open.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PaymentPopupManagerTest {
    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    @After
    public void noConfig() {
        PaymentPopupManager.getInstance().setConfig(null);
        PaymentPopupManager.getInstance().resetTriggerCount();
    }

    /**
     * With the upsell config (activity/highSing) set to 2 triggers, the third opening of the payment page shows
     * the popup with its pay QR instead; outside the config's weekdays nothing is counted.
     */
    @Test
    public void upsellPopupShowsAtTheTriggerCountInsideItsSchedule() throws Exception {
        MainActivity activity = (MainActivity) org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        // A condition that is never true turns this into a plain 3 s wait, so the activity's
        // start-up work settles before the config is set.
        LocalBackend.await(() -> false, 3000);
        PaymentPopupConfigBean.Data config = new PaymentPopupConfigBean.Data();
        config.setTriggerTimes(2);
        config.setProductId("P1");
        // Maps Calendar's Sunday=1..Saturday=7 onto Monday=1..Sunday=7; on a Wednesday (4) today
        // is 3, and today % 7 + 1 gives 4, tomorrow, so the first opening falls outside the
        // schedule; a Sunday gives 7, and 7 % 7 + 1 = 1, Monday.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7
                : Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        config.setWeekDays(Collections.singletonList(today % 7 + 1));
        PaymentPopupManager.getInstance().resetTriggerCount();
        PaymentPopupManager.getInstance().setConfig(config);
        openPaymentAndLeave(activity);
        // Outside the schedule the opening is not counted, so the count stays 0.
        assertEquals(0, PaymentPopupManager.getInstance().getTriggerCount());

        // The same config object is changed after setConfig, so the test relies on the manager
        // reading the weekdays from that object at each opening.
        config.setWeekDays(Collections.singletonList(today));
        openPaymentAndLeave(activity);
        openPaymentAndLeave(activity);
        // Two counted openings reach the trigger of 2; this third one shows the popup instead of
        // the page, and the count is back to 0 afterwards.
        activity.openPageWithBundle(PaymentFragment.class, forceEnter());
        assertTrue(LocalBackend.await(() -> popupQrShown(ShadowDialog.getLatestDialog()), 10000));
        assertFalse(activity.getCurrentFragment() instanceof PaymentFragment);
        assertEquals(0, PaymentPopupManager.getInstance().getTriggerCount());
    }

    /** The hub's start reads the popup rule of a running popup campaign from the server (3 triggers); the fourth opening of the payment page shows the popup. */
    @Test
    public void hubStartHandsTheServersPopupConfigToTheManager() throws Exception {
        // Switches on the server's popup campaign so the hub start fetches a rule with 3 triggers;
        // the end of the test switches it off with on=0.
        LocalBackend.admin("POST", "admin/popup");
        ActivityController<MainActivity> controller = Screens.start(null, null);
        MainActivity activity = controller.get();
        assertTrue(LocalBackend.await(() -> PaymentPopupManager.getInstance().getConfig() != null, 10000));
        assertEquals(3, PaymentPopupManager.getInstance().getConfig().getTriggerTimes());
        // Three counted openings reach the server's trigger of 3, so the fourth opening must show
        // the popup.
        for (int i = 0; i < 3; i++) openPaymentAndLeave(activity);
        activity.openPageWithBundle(PaymentFragment.class, forceEnter());
        assertTrue(LocalBackend.await(() -> popupQrShown(ShadowDialog.getLatestDialog())
                && Screens.dialogShows("开通会员，畅唱全部歌曲"), 10000));
        assertFalse(activity.getCurrentFragment() instanceof PaymentFragment);
        // Closes the activity and settles pending work before switching the campaign off.
        controller.pause().stop().destroy();
        LocalBackend.settle();
        LocalBackend.admin("POST", "admin/popup?on=0");
    }

    private static void openPaymentAndLeave(MainActivity activity) throws InterruptedException {
        activity.openPageWithBundle(PaymentFragment.class, forceEnter());
        assertTrue(LocalBackend.await(() -> activity.getCurrentFragment() instanceof PaymentFragment, 3000));
        // Sends both halves of the BACK key, as a real key press does, then waits for the page to
        // close.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(LocalBackend.await(() -> !(activity.getCurrentFragment() instanceof PaymentFragment), 3000));
    }

    private static Bundle forceEnter() {
        Bundle args = new Bundle();
        args.putBoolean("forceEnter", true);
        return args;
    }

    /**
     * True only for a showing dialog that contains the popup QR view with a drawable set, meaning
     * the QR image has loaded; a null dialog or a missing view gives false.
     */
    private static boolean popupQrShown(Dialog dialog) {
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.payment_popup_qr) != null
                && ((android.widget.ImageView) dialog.findViewById(R.id.payment_popup_qr)).getDrawable() != null;
    }
}
