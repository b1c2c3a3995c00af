package cn.calnovo.karaoke.box.push;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.model.net.ConfigBean;
import cn.calnovo.karaoke.box.model.net.UserBean;
import cn.calnovo.karaoke.box.player.core.NormalPlayQueue;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.utils.APPUtils;
import cn.calnovo.karaoke.box.utils.NumberLimitManager;
import cn.calnovo.karaoke.box.utils.UserInfoManager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PushDispatcherTest {
    private static final String ORDER = "{\"fun\":4,\"target\":{\"jumpuri\":{\"params\":"
            + "\"{\\\"serialNo\\\":\\\"100001\\\",\\\"nameNorm\\\":\\\"晨光小路\\\",\\\"charge\\\":0}\"}}}";

    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    /** A push as the MPush service delivers it: a broadcast to the app's receiver with the JSON in "body". */
    private static void push(String json) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent().setClassName(RuntimeEnvironment.getApplication(),
                "cn.calnovo.karaoke.box.receiver.CalnovoMessageReceiver").putExtra("body", json));
    }

    /** A signed-in non-member orders a song from the phone: it is queued and plays; "next" skips it. */
    @Test
    public void pushedOrderQueuesTheSongAndNextSkipsIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO");
        UserBean user = new UserBean();
        user.uuid = "USER-T";
        user.vipStatus = -1;
        UserInfoManager.getInstance().updateUser(user);
        ConfigBean.NumberLimit quota = new ConfigBean.NumberLimit();
        quota.isOpen = true;
        quota.type = 1;
        quota.total = 20;
        NumberLimitManager.getInstance().setNumberLimit(quota);
        Robolectric.buildActivity(MainActivity.class).setup();
        LocalBackend.await(() -> false, 3000);
        APPUtils.setPushEnabled(true);

        push(ORDER);
        assertTrue(LocalBackend.await(() -> NormalPlayQueue.getInstance().containsSerialNo("100001"), 5000));
        // "next" starts the queue when nothing plays, and skips the song that plays
        push("{\"fun\":8}");
        assertTrue(LocalBackend.await(() -> isCurrent("100001"), 5000));
        LocalBackend.await(() -> false, 1000); // keys within a second are refused
        push("{\"fun\":8}");
        assertTrue(LocalBackend.await(() -> !isCurrent("100001")
                && !NormalPlayQueue.getInstance().containsSerialNo("100001"), 5000));
    }

    private static boolean isCurrent(String serialNo) {
        return PlayerManager.getInstance().getCurrentMusicInfo() != null
                && serialNo.equals(PlayerManager.getInstance().getCurrentMusicInfo().getSerialNo());
    }
}
