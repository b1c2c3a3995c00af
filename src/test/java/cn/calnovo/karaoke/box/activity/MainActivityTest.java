package cn.calnovo.karaoke.box.activity;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.model.event.EventOrderSong;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.player.core.NormalPlayQueue;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainActivityTest {
    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    /** Billing answers unpaid: a non-member's order meets the VIP notice and the queue stays empty (issue 4, A3). */
    @Test
    public void aNonMembersOrderMeetsTheVipGate() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO");
        Robolectric.buildActivity(MainActivity.class).setup();
        LocalBackend.await(() -> false, 3000);

        MusicListInfoBean.MusicInfo song = new MusicListInfoBean.MusicInfo();
        song.setSerialNo("100001");
        song.setName("晨光小路");
        song.setNameNorm("晨光小路");
        EventBus.getDefault().post(new EventOrderSong(EventOrderSong.OrderType.DEFAULT, song));

        assertTrue(LocalBackend.await(() -> shows(ShadowDialog.getLatestDialog(), "not a VIP"), 5000));
        assertTrue(NormalPlayQueue.getInstance().getPlayList().isEmpty());
    }

    private static boolean shows(Dialog dialog, String text) {
        return dialog != null && dialog.isShowing() && contains(dialog.getWindow().getDecorView(), text);
    }

    private static boolean contains(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
