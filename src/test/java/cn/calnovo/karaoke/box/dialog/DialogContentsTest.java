/*
 * Tests three UI pieces on a MainActivity: the free-VIP activation dialog hosted in a
 * UniversalDialog, the toast helper, and the QR code dialog content. The activation test first
 * waits for a logged-in user, because the dialog shows that user's nickname. It then checks that
 * submitting runs the given callback and closes the dialog. The toast test reads a toast's text
 * from its view tree, since the toast's view is not necessarily a single TextView.
 */
package cn.calnovo.karaoke.box.dialog;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnovo.ui.dialog.UniversalDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.dialog.contenter.impl.QrCodeContenter;
import cn.calnovo.karaoke.box.fragment.PaymentFragmentTest;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.UserInfoManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The free-VIP activation dialog, the toast service and the QR dialog content. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DialogContentsTest {
    /**
     * Starts the local backend once for the whole class.
     */
    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    /** The activation dialog shows the account's name; submit hands over to the page and closes. */
    @Test
    public void freeVipDialogShowsTheAccountAndSubmits() throws Exception {
        // home() is borrowed from the payment tests and returns the app's main screen.
        MainActivity activity = PaymentFragmentTest.home();
        assertTrue(LocalBackend.await(() -> UserInfoManager.getInstance().getUser() != null, 10000));
        // A one-element array lets the lambda record the submit, since a captured local variable
        // must stay effectively final.
        boolean[] submitted = {false};
        UniversalDialog dialog = new UniversalDialog.Builder(activity.getSupportFragmentManager())
                .setContenter(new FreeVipContenter(() -> submitted[0] = true)).build();
        dialog.showDialog();
        // The condition is never true, so the wait only lets 300 ms of queued UI work run before
        // the dialog is read.
        LocalBackend.await(() -> false, 300);
        Dialog shown = ShadowDialog.getLatestDialog();
        String nickName = UserInfoManager.getInstance().getUser().nickName;
        // A user with no nickname is expected to show an empty name, not the text "null".
        assertEquals(nickName == null ? "" : nickName, ((TextView) shown.findViewById(R.id.tv_name)).getText().toString());
        shown.findViewById(R.id.submit_area).performClick();
        LocalBackend.await(() -> false, 300);
        assertTrue(submitted[0]);
        // Submitting both runs the callback and dismisses the dialog.
        assertFalse(shown.isShowing());
    }

    /** A toast shows the text it is given (by resource or as text); the QR content draws its code. */
    @Test
    public void toastAndQrContentShowWhatTheyAreGiven() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ToastHelper.getInstance().showBottomText(activity, R.string.msg_server_error);
        LocalBackend.await(() -> false, 100);
        // The text helper gathers the toast's text from whatever layout its view has.
        assertTrue(text(ShadowToast.getLatestToast().getView()).contains(activity.getString(R.string.msg_server_error)));
        ToastHelper.getInstance().showTextAt(activity, android.view.Gravity.CENTER, "hello");
        LocalBackend.await(() -> false, 100);
        assertTrue(text(ShadowToast.getLatestToast().getView()).contains("hello"));

        new UniversalDialog.Builder(activity.getSupportFragmentManager())
                .setContenter(new QrCodeContenter("http://127.0.0.1/share")).build().showDialog();
        // The checks run in order, so each later one runs only once the earlier parts exist; the
        // drawable is set only after the QR bitmap is produced.
        assertTrue(LocalBackend.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_qrshared_image) != null
                && ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_qrshared_image)).getDrawable() != null, 3000));
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Collects the text of every TextView under a view, depth first, joined with no separator. A
     * TextView's own children are not visited, and any other leaf view adds nothing. For example,
     * a group holding an ImageView and a TextView reading "hello" gives "hello".
     */
    private static String text(android.view.View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.append(text(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
