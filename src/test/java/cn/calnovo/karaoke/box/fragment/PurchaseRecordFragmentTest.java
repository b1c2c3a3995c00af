/*
 * Checks the purchase record page of the main activity against the local server. One test opens
 * the page first with the user manager reset to hold no user, then again after loading the user,
 * expecting the empty state both times. The other signs in and adds 40 orders straight into the
 * server's list for that user. It then checks paging by scrolling, the reload after coming back,
 * and clearing through the confirm dialog. Helpers reach that list by reflection and read the
 * page's grid and empty-state views.
 */
package cn.calnovo.karaoke.box.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.model.net.PurchaseRecordBean;
import cn.calnovo.karaoke.box.model.net.QrcodeBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.UserInfoManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PurchaseRecordFragmentTest {
    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    /**
     * With nobody's orders (billing never pays) the purchase records show their empty state with the VIP entry;
     * opened before any user is stored, the page shows the same instead of failing on the missing user.
     */
    @Test
    public void purchaseRecordsShowTheEmptyStateWithOrWithoutAStoredUser() throws Exception {
        // Built directly rather than through home(), so the test does not wait for device
        // registration.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A first start has no stored user; the manager of an earlier test's app is dropped.
        java.lang.reflect.Field manager = UserInfoManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        // Nulling the static field makes the next getInstance() call yield a manager without a
        // user, as the assertion below confirms.
        manager.set(null, null);
        assertNull(UserInfoManager.getInstance().getUser());
        activity.openPage(PurchaseRecordFragment.class);
        assertTrue(LocalBackend.await(() -> emptyStateShown(activity), 3000));

        PaymentFragmentTest.back(activity);
        // Loading the user through the service gives the second opening a stored user. With no
        // orders on the server, the page must still show the same empty state.
        activity.startService(new android.content.Intent(activity, cn.calnovo.karaoke.box.service.MainService.class)
                .setAction("ACTION_GETUSER"));
        assertTrue(LocalBackend.await(() -> UserInfoManager.getInstance().getUser() != null, 10000));
        activity.openPage(PurchaseRecordFragment.class);
        assertTrue(LocalBackend.await(() -> emptyStateShown(activity), 10000));
    }

    /**
     * Paging: 18 rows a page, the next page asked as the grid's end comes into view, until the last; a reload on
     * coming back asks page 1 again and replaces the rows (it asked the page reached, and appended it). Clearing
     * empties the list. The orders are put on the server by the test: billing never completes one.
     */
    @Test
    public void recordsPageBy18AndAReloadStartsAgainFromPageOne() throws Exception {
        MainActivity activity = PaymentFragmentTest.home();
        // Requests a login code directly, with a callback that does nothing, so a code is issued
        // before the scan below.
        BoxApi.getInstance().getLoginQrcode(new ErrorReportingCallBack<QrcodeBean>() {
            @Override
            public void onSuccess(QrcodeBean code) {
            }
        });
        LocalBackend.await(() -> false, 1000);
        assertTrue(LocalBackend.scan("login"));
        activity.startService(new android.content.Intent(activity, cn.calnovo.karaoke.box.service.MainService.class)
                .setAction("ACTION_GETUSER"));
        assertTrue(LocalBackend.await(() -> UserInfoManager.getInstance().isLoggedIn(), 10000));
        // This is the server's own list for the user, so rows added here are what the page
        // receives, and the later clear empties it.
        List<JSONObject> orders = serverOrders(UserInfoManager.getInstance().getUser().uuid);
        // At 18 a page, 40 orders split into pages of 18, 18 and 4, so reaching 40 rows needs all
        // three pages.
        for (int i = 1; i <= 40; i++) {
            orders.add(JSON.parseObject("{\"productName\":\"VIP " + i + "\",\"orderNo\":\"ORDER-" + i
                    + "\",\"createTime\":\"2026-01-01\",\"account\":\"me\",\"vipDeadline\":\"2027-01-01\",\"type\":1}"));
        }
        try {
            activity.openPage(PurchaseRecordFragment.class);
            assertTrue(LocalBackend.await(() -> rows(activity) >= 18, 10000));
            GridView grid = activity.getCurrentFragment().getView().findViewById(R.id.purchase_record_list);
            // Each poll selects the last row to bring the grid's end into view, which asks for the
            // next page. The wait holds until all 40 rows are shown.
            assertTrue(LocalBackend.await(() -> {
                grid.setSelection(grid.getCount() - 1);
                return rows(activity) == 40;
            }, 12000));

            // Opening another page and coming back makes the records page reload. The 1.5 s pause
            // lets that reload arrive.
            activity.openPage(AboutFragment.class);
            LocalBackend.await(() -> activity.getCurrentFragment() instanceof AboutFragment, 2000);
            PaymentFragmentTest.back(activity);
            LocalBackend.await(() -> false, 1500);
            GridView reloaded = activity.getCurrentFragment().getView().findViewById(R.id.purchase_record_list);
            assertTrue(LocalBackend.await(() -> { // a reload that asked page 3 and appended it holds 44
                reloaded.setSelection(reloaded.getCount() - 1);
                return rows(activity) == 40;
            }, 12000));
            // A first row of ORDER-1 shows the reload started from page 1 and replaced the earlier
            // rows.
            assertEquals("ORDER-1", ((PurchaseRecordBean.Result) reloaded.getAdapter().getItem(0)).orderNo);

            activity.getCurrentFragment().getView().findViewById(R.id.clear_record_button).performClick();
            assertTrue(LocalBackend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 2000));
            clickButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.ensure));
            assertTrue(LocalBackend.await(() -> emptyStateShown(activity), 10000));
            // Clearing on the page emptied the server's list itself, which is the same object held
            // in orders.
            assertTrue(orders.isEmpty());
        } finally {
            // Runs even when an assertion fails, so later tests meet neither the added orders nor
            // a signed-in user.
            orders.clear();
            BoxApi.getInstance().logout(new ErrorReportingCallBack<String>() {
                @Override
                public void onSuccess(String s) {
                }
            });
            LocalBackend.await(() -> false, 500);
        }
    }

    /**
     * Returns -1 when the records page is not current or has no adapter yet, keeping that apart
     * from a real count of 0.
     */
    private static int rows(MainActivity activity) {
        if (!(activity.getCurrentFragment() instanceof PurchaseRecordFragment)) return -1;
        GridView grid = activity.getCurrentFragment().getView().findViewById(R.id.purchase_record_list);
        return grid.getAdapter() == null ? -1 : grid.getAdapter().getCount();
    }

    /**
     * Searches depth-first for the first clickable TextView whose text equals text. Returns false
     * when none matches.
     */
    private static boolean clickButton(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isClickable()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickButton(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The signed-in user's purchase records in the local server the tests run (LocalBackend's). */
    @SuppressWarnings("unchecked")
    private static List<JSONObject> serverOrders(String userUuid) throws Exception {
        // The owner is null because server is read as a static field. Each following step reads an
        // instance field of the object found before it.
        Object server = field(LocalBackend.class, null, "server");
        Object backend = field(server.getClass(), server, "backend");
        Object user = ((Map<String, ?>) field(backend.getClass(), backend, "users")).get(userUuid);
        return (List<JSONObject>) field(user.getClass(), user, "orders");
    }

    /**
     * getDeclaredField sees only fields declared on that exact class, not inherited ones.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * The empty state needs all three conditions: the VIP entry visible, the list gone, and the
     * no-record message in the page's text.
     */
    private static boolean emptyStateShown(MainActivity activity) {
        if (!(activity.getCurrentFragment() instanceof PurchaseRecordFragment)) return false;
        View page = activity.getCurrentFragment().getView();
        return page.findViewById(R.id.open_vip_layout).getVisibility() == View.VISIBLE
                && page.findViewById(R.id.purchase_record_list).getVisibility() == View.GONE
                && ToastText.text(page).contains(activity.getString(R.string.purchase_record_nothing_record));
    }
}
