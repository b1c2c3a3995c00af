package cn.calnovo.karaoke.box.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.model.event.EventPayStatus;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.service.MainService;
import cn.calnovo.karaoke.box.utils.DeviceInfo;
import cn.calnovo.karaoke.box.utils.UserInfoManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PaymentFragmentTest {
    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    /** The local server keeps the device's sign-in between tests: each ends signed out. */
    @After
    public void signOut() throws Exception {
        endSignedOut();
    }

    static void endSignedOut() throws Exception {
        BoxApi.getInstance().logout(new ErrorReportingCallBack<String>() {
            @Override
            public void onSuccess(String s) {
            }
        });
        LocalBackend.await(() -> false, 500);
    }

    /** The launch as the splash leaves it: the device registered with the server, then Home. */
    public static MainActivity home() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO");
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), MainService.class)
                .setAction("ACTION_REGISTER_DEVICE"));
        assertTrue(LocalBackend.await(() -> DeviceInfo.getInstance().getSn().startsWith("SN"), 10000));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalBackend.await(() -> false, 3000);
        return activity;
    }

    static void back(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static boolean qrShown(MainActivity activity) {
        if (!(activity.getCurrentFragment() instanceof PaymentFragment)) return false;
        ImageView qr = ((PaymentFragment) activity.getCurrentFragment()).getViewBinding().qrImage;
        return qr.getVisibility() == View.VISIBLE && qr.getDrawable() != null;
    }

    /**
     * Home's VIP tile, signed out, asks for the login QR first (the boot config's needLogin2Pay); once it is
     * scanned the payment page opens by itself with the products and a pay QR; polling stays unpaid;
     * Back leaves.
     */
    @Test
    public void vipTileSignsInThenShowsProductsAndAPayQrThatStaysUnpaid() throws Exception {
        MainActivity activity = home();
        activity.findViewById(R.id.headerVIPLayout).performClick();
        assertTrue(LocalBackend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_login_qr)).getDrawable() != null, 10000));
        assertTrue(LocalBackend.scan("login"));
        assertTrue(LocalBackend.await(() -> UserInfoManager.getInstance().isLoggedIn(), 12000));
        assertTrue(LocalBackend.await(() -> qrShown(activity), 6000));
        PaymentFragment page = (PaymentFragment) activity.getCurrentFragment();
        assertEquals(4, page.getViewBinding().productGrid.getAdapter().getCount()); // 3 products, the recharge card
        assertTrue(LocalBackend.admin("GET", "admin/codes").contains("pay PAY-"));

        LocalBackend.await(() -> false, 5500); // polled at once and after 5 s: unpaid
        assertTrue(activity.getCurrentFragment() == page);
        assertFalse(UserInfoManager.getInstance().isVip());

        back(activity);
        assertTrue(LocalBackend.await(() -> !(activity.getCurrentFragment() instanceof PaymentFragment), 2000));
    }

    /**
     * Signed out (the page opened with forceEnter): the login-and-pay QR (pay/mixQrcode) stands in for the pay QR;
     * a pay notice (push type 9, EventPayStatus 1) refreshes the user, and the page tells of the payment and closes.
     */
    @Test
    public void signedOutPageShowsTheLoginPayQrAndClosesOnAPayNotice() throws Exception {
        MainActivity activity = home();
        Bundle args = new Bundle();
        args.putBoolean("forceEnter", true);
        activity.openPageWithBundle(PaymentFragment.class, args);
        assertTrue(LocalBackend.await(() -> qrShown(activity), 6000));
        assertTrue(LocalBackend.admin("GET", "admin/codes").contains("mix MIX-"));

        EventBus.getDefault().post(new EventPayStatus(1));
        assertTrue(LocalBackend.await(() -> !(activity.getCurrentFragment() instanceof PaymentFragment), 10000));
        assertTrue(ToastText.latest().contains(activity.getString(R.string.activity_payment_suc)));
    }
}
