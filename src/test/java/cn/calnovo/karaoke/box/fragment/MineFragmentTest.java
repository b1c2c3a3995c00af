/*
 * Drives the mine page of the main activity against the local server in two Robolectric tests. The
 * first opens it from Home and checks the signed-out QR and the VIP tile's login notice. It then
 * signs in by a simulated scan and signs out through the login tile. The second signs in twice
 * through the pay dialog, scanning each newly issued code through the admin endpoints with a
 * chosen nickname, and checks that the page shows the latest account. Both tests use the server's
 * sign-in state, so the second ends signed out.
 */
package cn.calnovo.karaoke.box.fragment;

import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.databinding.FragmentMineBinding;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.UserInfoManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MineFragmentTest {
    /**
     * Starts the local server once for the class, before any test builds an activity.
     */
    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    /**
     * The mine page (Home's mine tile) shows the login QR; signed out, its VIP tile asks for the login (the boot
     * config's needLogin2Pay); once the QR is scanned the page shows the user; the login tile then logs out.
     */
    @Test
    public void minePageSignsInByQrShowsTheUserAndLogsOut() throws Exception {
        // Grants the permissions and registers the device until its serial starts with "SN", then
        // builds MainActivity on Home.
        MainActivity activity = PaymentFragmentTest.home();
        activity.findViewById(R.id.fragment_maintitle_minelay).performClick();
        // The fragment-type check comes first in the &&, so binding() casts only once MineFragment
        // is current. The drawable check waits until the QR has been set.
        assertTrue(LocalBackend.await(() -> activity.getCurrentFragment() instanceof MineFragment
                && binding(activity).fragmentKaraokmineQrcode.getDrawable() != null, 10000));
        FragmentMineBinding page = binding(activity);
        assertEquals(View.VISIBLE, page.fragmentKaraokmineQrloginlay.getVisibility());

        page.fragmentMineViplay.performClick();
        // The condition never holds, so this only lets 300 ms pass for any page change the click
        // might cause.
        LocalBackend.await(() -> false, 300);
        assertTrue(activity.getCurrentFragment() instanceof MineFragment);
        assertTrue(ToastText.latest().contains(activity.getString(R.string.dialog_wechat_login_notice)));

        assertTrue(LocalBackend.scan("login"));
        assertTrue(LocalBackend.await(() -> page.fragmentKaraokmineUserlay.getVisibility() == View.VISIBLE
                && page.fragmentKaraokemineUsername.getText().length() > 0, 12000));
        // Comparing with the stored user rather than a literal keeps the check valid whatever
        // nickname the login scan gives.
        assertEquals(UserInfoManager.getInstance().getUser().nickName, page.fragmentKaraokemineUsername.getText().toString());
        assertEquals(activity.getString(R.string.fragment_mine_loginout), page.fragmentKaraokemineLogintext.getText().toString());

        page.fragmentMineLoginlay.performClick();
        assertTrue(LocalBackend.await(() -> !UserInfoManager.getInstance().isLoggedIn()
                && page.fragmentKaraokmineQrloginlay.getVisibility() == View.VISIBLE, 10000));
        assertEquals(activity.getString(R.string.fragment_mine_loginnow), page.fragmentKaraokemineLogintext.getText().toString());
    }

    /**
     * A second account that scans the sign-in prompt's login QR while one is signed in (a non-member's VIP prompt) becomes
     * the box's user: user/info answers it, and the mine page shows it.
     */
    @Test
    public void aSecondAccountSigningInReplacesTheFirst() throws Exception {
        MainActivity activity = PaymentFragmentTest.home();
        String[] names = {"First", "Second"};
        for (String name : names) {
            // This is counted before each prompt, so the wait below ends only once this prompt's
            // code is issued, which makes the last line that code.
            long issued = lines("admin/codes");
            activity.showPayDialog(true, false);
            assertTrue(LocalBackend.await(() -> lines("admin/codes") > issued, 10000));
            String[] codes = LocalBackend.admin("GET", "admin/codes").split("\n");
            // The uuid is the second space-separated field of the newest line. The nickname sent
            // with it is what the next wait expects.
            LocalBackend.admin("POST", "admin/scan?uuid=" + codes[codes.length - 1].split(" ")[1] + "&nickName=" + name);
            assertTrue(LocalBackend.await(() -> UserInfoManager.getInstance().isLoggedIn()
                    && name.equals(UserInfoManager.getInstance().getUser().nickName), 12000));
        }
        activity.findViewById(R.id.fragment_maintitle_minelay).performClick();
        assertTrue(LocalBackend.await(() -> activity.getCurrentFragment() instanceof MineFragment
                && "Second".equals(binding(activity).fragmentKaraokemineUsername.getText().toString()), 10000));
        binding(activity).fragmentMineLoginlay.performClick(); // signed out again, as the other test starts
        assertTrue(LocalBackend.await(() -> !UserInfoManager.getInstance().isLoggedIn(), 10000));
    }

    /**
     * Returns 0 when the admin request fails, so a failed read never counts as a new code.
     */
    private static long lines(String path) {
        try {
            return LocalBackend.admin("GET", path).lines().count();
        } catch (java.io.IOException e) {
            return 0;
        }
    }

    private static FragmentMineBinding binding(MainActivity activity) {
        return ((MineFragment) activity.getCurrentFragment()).getViewBinding();
    }
}
