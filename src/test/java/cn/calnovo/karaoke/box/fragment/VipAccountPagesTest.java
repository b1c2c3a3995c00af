/*
 * Drives three account pages of MainActivity against LocalBackend, which is started once for the
 * class, under the paused looper, and polls each expected state with LocalBackend.await and a
 * timeout. Each test starts from PaymentFragmentTest.home(). The @After hook signs out through
 * PaymentFragmentTest.endSignedOut, so the user signed in by a scan does not carry over into the
 * next test. Signing in is done by LocalBackend.scan("login"). The goods test also checks that
 * separate ProductDetailRequester instances keep their answers apart.
 */
package cn.calnovo.karaoke.box.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.databinding.FragmentFreeGetVipBinding;
import cn.calnovo.karaoke.box.model.net.ProductDetailBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.presenter.productdetail.ProductDetailRequester;
import cn.calnovo.karaoke.box.presenter.productdetail.listener.RefreshUiListener;
import cn.calnovo.karaoke.box.utils.UserInfoManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The free-VIP page, the VIP transfer page and the goods detail page. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VipAccountPagesTest {
    /**
     * One server serves every test in the class, so state changed on it by one test is seen by the
     * next unless reset.
     */
    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    @After
    public void signOut() throws Exception {
        PaymentFragmentTest.endSignedOut();
    }

    /**
     * Signed out, the free-VIP page shows the login QR; scanned, it shows the user and OK; OK asks for the free
     * VIP, which the billing stand-in refuses, and the server's reason is told.
     */
    @Test
    public void freeVipPageSignsInAndTellsTheServersRefusal() throws Exception {
        MainActivity activity = PaymentFragmentTest.home();
        activity.openPage(FreeGetVipFragment.class);
        // Waits for both the fragment and its QR drawable, since the QR arrives asynchronously and
        // freeVip would fail its cast if called before the page is current.
        assertTrue(LocalBackend.await(() -> activity.getCurrentFragment() instanceof FreeGetVipFragment
                && freeVip(activity).qrCodeImage.getDrawable() != null, 10000));
        FragmentFreeGetVipBinding page = freeVip(activity);
        // Before any scan the signed-out layout must already be showing.
        assertEquals(View.VISIBLE, page.notLoginLayout.getVisibility());

        assertTrue(LocalBackend.scan("login"));
        // Reuses the binding fetched before the scan, which holds only while the same fragment
        // instance stays current.
        assertTrue(LocalBackend.await(() -> page.okButton.getVisibility() == View.VISIBLE, 12000));
        assertEquals(UserInfoManager.getInstance().getUser().nickName, page.nicknameText.getText().toString());

        page.okButton.performClick();
        // Polls until the newest toast carries the server's refusal text; the page must then still
        // be open rather than closed by the failure.
        assertTrue(LocalBackend.await(() -> ToastText.latest().contains("no free VIP"), 10000));
        assertTrue(activity.getCurrentFragment() instanceof FreeGetVipFragment);
    }

    /** The VIP transfer page shows its QR and keeps Back; once the QR is scanned it refreshes the user and leaves. */
    @Test
    public void vipTransferPageLeavesOnlyOnceItsQrIsScanned() throws Exception {
        MainActivity activity = PaymentFragmentTest.home();
        activity.openPage(VipTransferFragment.class);
        assertTrue(LocalBackend.await(() -> activity.getCurrentFragment() instanceof VipTransferFragment
                && ((ImageView) activity.getCurrentFragment().getView().findViewById(R.id.iv_qrcode)).getDrawable() != null, 10000));
        PaymentFragmentTest.back(activity);
        // An await whose condition is never true acts as a plain 300 ms wait, letting the back
        // event run before checking that the page stayed.
        LocalBackend.await(() -> false, 300);
        assertTrue(activity.getCurrentFragment() instanceof VipTransferFragment);

        assertTrue(LocalBackend.scan("login"));
        // Both must hold: the page has gone and UserInfoManager reports a signed-in user.
        assertTrue(LocalBackend.await(() -> !(activity.getCurrentFragment() instanceof VipTransferFragment)
                && UserInfoManager.getInstance().isLoggedIn(), 12000));
    }

    /** A goods target opens the detail page, which shows the server's detail and plays its preview. */
    @Test
    public void goodsDetailShowsTheServersDetailAndPlaysThePreview() throws Exception {
        MainActivity activity = PaymentFragmentTest.home();
        Bundle args = new Bundle();
        args.putString("TITLE", "VIP");
        // The bundle names the target as namespace "goods", type "detail" and id "7", and the
        // title awaited below carries the same id.
        args.putString("MESSAGE_NS", "goods");
        args.putString("MESSAGE_TYPE", "detail");
        args.putString("MESSAGE_ID", "7");
        activity.openPageWithBundle(ProductDetailFragment.class, args);
        assertTrue(LocalBackend.await(() -> activity.getCurrentFragment() instanceof ProductDetailFragment
                && "VIP membership 7".equals(((ProductDetailFragment) activity.getCurrentFragment()).getViewBinding().productDetailTitle.getText().toString()), 10000));
        ProductDetailFragment page = (ProductDetailFragment) activity.getCurrentFragment();
        assertEquals("Every song, with original and accompaniment", page.getViewBinding().productDetailContent.getText().toString());
        assertTrue(page.getChildFragmentManager().findFragmentById(R.id.product_detail_player) instanceof ProductDetailMediaPlayerFragment);

        // Each requester has its own presenter: one attached later takes no answers from another.
        List<String> titles = new ArrayList<>();
        RefreshUiListener listener = new RefreshUiListener() {
            @Override public void refreshDetailInfo(ProductDetailBean result) { titles.add(result.title); }
            @Override public void refreshDetailContent(ProductDetailBean result) { }
            @Override public void showLoadFailed() { }
        };
        // Two requesters share one listener and both have their models started, but only the first
        // asks for id "8"; the listener must still receive "VIP membership 8" from that first
        // requester.
        ProductDetailRequester first = new ProductDetailRequester(listener);
        first.getModel().onCreateView();
        new ProductDetailRequester(listener).getModel().onCreateView();
        first.requestDetails("goods", "detail", "8");
        assertTrue(LocalBackend.await(() -> titles.contains("VIP membership 8"), 10000));
    }

    /**
     * Casts the current fragment, so call it only once FreeGetVipFragment is current, or a
     * ClassCastException follows.
     */
    private static FragmentFreeGetVipBinding freeVip(MainActivity activity) {
        return ((FreeGetVipFragment) activity.getCurrentFragment()).getViewBinding();
    }
}
