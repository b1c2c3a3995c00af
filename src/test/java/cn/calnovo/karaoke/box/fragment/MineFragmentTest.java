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
    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    /**
     * J5: the mine page (Home's mine tile) shows the login QR; signed out, its VIP tile asks for the login (the boot
     * config's needLogin2Pay); once the QR is scanned the page shows the user; the login tile then logs out.
     */
    @Test
    public void minePageSignsInByQrShowsTheUserAndLogsOut() throws Exception {
        MainActivity activity = PaymentFragmentTest.home();
        activity.findViewById(R.id.fragment_maintitle_minelay).performClick();
        assertTrue(LocalBackend.await(() -> activity.getCurrentFragment() instanceof MineFragment
                && binding(activity).fragmentKaraokmineQrcode.getDrawable() != null, 5000));
        FragmentMineBinding page = binding(activity);
        assertEquals(View.VISIBLE, page.fragmentKaraokmineQrloginlay.getVisibility());

        page.fragmentMineViplay.performClick();
        LocalBackend.await(() -> false, 300);
        assertTrue(activity.getCurrentFragment() instanceof MineFragment);
        assertTrue(ToastText.latest().contains(activity.getString(R.string.dialog_wechat_login_notice)));

        assertTrue(LocalBackend.scan("login"));
        assertTrue(LocalBackend.await(() -> page.fragmentKaraokmineUserlay.getVisibility() == View.VISIBLE
                && page.fragmentKaraokemineUsername.getText().length() > 0, 8000));
        assertEquals(UserInfoManager.getInstance().getUser().nickName, page.fragmentKaraokemineUsername.getText().toString());
        assertEquals(activity.getString(R.string.fragment_mine_loginout), page.fragmentKaraokemineLogintext.getText().toString());

        page.fragmentMineLoginlay.performClick();
        assertTrue(LocalBackend.await(() -> !UserInfoManager.getInstance().isLoggedIn()
                && page.fragmentKaraokmineQrloginlay.getVisibility() == View.VISIBLE, 5000));
        assertEquals(activity.getString(R.string.fragment_mine_loginnow), page.fragmentKaraokemineLogintext.getText().toString());
    }

    private static FragmentMineBinding binding(MainActivity activity) {
        return ((MineFragment) activity.getCurrentFragment()).getViewBinding();
    }
}
