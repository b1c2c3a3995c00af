package cn.calnovo.karaoke.box.fragment;

import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.UserInfoManager;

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
     * J6: with nobody's orders (billing never pays) the purchase records show their empty state with the VIP entry;
     * opened before any user is stored, the page shows the same instead of failing on the missing user.
     */
    @Test
    public void purchaseRecordsShowTheEmptyStateWithOrWithoutAStoredUser() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A first start has no stored user; the manager of an earlier test's app is dropped.
        java.lang.reflect.Field manager = UserInfoManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        assertNull(UserInfoManager.getInstance().getUser());
        activity.openPage(PurchaseRecordFragment.class);
        assertTrue(LocalBackend.await(() -> emptyStateShown(activity), 3000));

        PaymentFragmentTest.back(activity);
        activity.startService(new android.content.Intent(activity, cn.calnovo.karaoke.box.service.MainService.class)
                .setAction("ACTION_GETUSER"));
        assertTrue(LocalBackend.await(() -> UserInfoManager.getInstance().getUser() != null, 5000));
        activity.openPage(PurchaseRecordFragment.class);
        assertTrue(LocalBackend.await(() -> emptyStateShown(activity), 5000));
    }

    private static boolean emptyStateShown(MainActivity activity) {
        if (!(activity.getCurrentFragment() instanceof PurchaseRecordFragment)) return false;
        View page = activity.getCurrentFragment().getView();
        return page.findViewById(R.id.open_vip_layout).getVisibility() == View.VISIBLE
                && page.findViewById(R.id.purchase_record_list).getVisibility() == View.GONE
                && ToastText.text(page).contains(activity.getString(R.string.purchase_record_nothing_record));
    }
}
