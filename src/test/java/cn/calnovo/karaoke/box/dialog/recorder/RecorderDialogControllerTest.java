/*
 * Runs the recording dialog end to end under Robolectric against the local backend. The class
 * setup starts the backend once. playingSongOfAMember registers the device, opens the main screen,
 * signs in a paid member and orders a song to the top of the queue. The test then records, saves,
 * listens and shares by clicking texts found in showing dialogs. The started screen is kept in a
 * static field so that closeMain can tear it down after each test, or when another class calls it.
 * isMp3 checks both the saved take and the file fetched from the share address.
 */
package cn.calnovo.karaoke.box.dialog.recorder;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calnovo.ui.dialog.UniversalDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.device.RecordListenManager;
import cn.calnovo.karaoke.box.device.RecorderManager;
import cn.calnovo.karaoke.box.model.event.EventKeyFunction;
import cn.calnovo.karaoke.box.model.event.EventOrderSong;
import cn.calnovo.karaoke.box.model.net.UserBean;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.service.MainService;
import cn.calnovo.karaoke.box.utils.DeviceInfo;
import com.calnovo.sdk.util.StorageUtil2;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import tv.Devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * In paused looper mode, main-looper tasks run only when the test idles the looper or waits
 * through LocalBackend.await. The three Devices classes are installed as shadows for every test in
 * this class.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {Devices.DongleConnection.class, Devices.EffectEqualizer.class, Devices.EffectBassBoost.class})
public class RecorderDialogControllerTest {
    // Runs once before any test of the class, so every test talks to the same running backend.
    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    /** The main screen that playingSongOfAMember started. */
    private static ActivityController<MainActivity> main;

    // Runs after every test, even a failed one, so the next test does not start with this test's
    // screen still alive.
    @After
    public void finish() throws Exception {
        closeMain();
    }

    /** Closes the main screen, which releases the player and its queues (shared by a class's tests), and settles. */
    public static void closeMain() throws Exception {
        // The null check lets a test that failed before opening the screen still finish. The calls
        // follow the activity lifecycle order.
        if (main != null) main.pause().stop().destroy();
        // Clearing the field keeps a later call, from this class or another one, from destroying
        // the same controller twice.
        main = null;
        LocalBackend.settle();
    }

    /** A member sings a playing song: key 17 records the microphone to MP3, listen plays it back, share uploads it and shows the QR. */
    @Test
    public void recordListenAndShare() throws Exception {
        // The player is already playing the ordered song when this returns, which the recording
        // needs.
        MainActivity activity = playingSongOfAMember();
        EventBus.getDefault().post(new EventKeyFunction(17));
        assertTrue(LocalBackend.await(() -> find(activity, "Stop and save") != null, 5000));
        // the microphone stand-in is read in real time: a take over two seconds long
        assertTrue(LocalBackend.await(() -> RecorderManager.getInstance().getRecordDuration() > 2100, 8000));

        find(activity, "Stop and save").performClick();
        assertTrue(LocalBackend.await(() -> find(activity, "Recording saved") != null, 8000));
        // The recorder directory must hold exactly one file, the take just saved; a take left over
        // from another run would break the count.
        File[] takes = new File(StorageUtil2.getDir(activity, "/SingApp/Recorder/")).listFiles();
        assertEquals(1, takes.length);
        byte[] mp3 = Files.readAllBytes(takes[0].toPath());
        // The saved file must open with an MPEG audio frame, possibly after an ID3 tag.
        assertTrue(isMp3(mp3));
        // 128 kbit/s: a take of over two seconds is over 32 kB
        assertTrue(String.valueOf(mp3.length), mp3.length > 32_000);

        find(activity, "Listen").performClick();
        assertTrue(LocalBackend.await(() -> RecordListenManager.getInstance().isRecording(), 3000));

        find(activity, "Share and save").performClick();
        assertTrue(LocalBackend.await(() -> find(activity, "Scan to share your recording") != null, 8000));
        assertTrue(LocalBackend.await(() -> qrShown(activity), 3000));
        // The backend's admin/state answer is read to learn the address the share upload produced.
        String state = read(new URL(System.getProperty("karaoke.server") + "admin/state"));
        // With (?s) the dots also cross line breaks, and the greedy leading .* picks the last
        // shareCodeUrl in the answer. If there is none, the whole answer is left unchanged and
        // building the URL below fails the test.
        String share = state.replaceAll("(?s).*\"shareCodeUrl\":\"([^\"]+)\".*", "$1");
        // read decodes as ISO-8859-1, which maps each byte to one char, so getBytes with the same
        // charset gives back the exact downloaded bytes.
        assertTrue(share, isMp3(read(new URL(share)).getBytes("ISO-8859-1")));
    }

    // Public and static so that other test classes can start from a member singing. It leaves the
    // screen in the main field for closeMain.
    public static MainActivity playingSongOfAMember() throws Exception {
        Devices.install(RuntimeEnvironment.getApplication());
        Intent register = new Intent(RuntimeEnvironment.getApplication(), MainService.class).setAction("ACTION_REGISTER_DEVICE");
        Robolectric.buildService(MainService.class, register).create().startCommand(0, 1);
        MainActivity activity = (main = Robolectric.buildActivity(MainActivity.class).setup()).get();
        // Waits until registration has given the device a serial starting with SN, before anything
        // that needs a registered box.
        assertTrue(LocalBackend.await(() -> DeviceInfo.getInstance().getSn() != null && DeviceInfo.getInstance().getSn().startsWith("SN"), 10000));
        // Home's player plays first (the carousel, or a queue left by the class's previous test); the player drops a
        // play request within 1 s (wall clock) of the last one, so the member orders a moment later, as a person does
        assertTrue(LocalBackend.await(() -> PlayerManager.getInstance().isPlaying(), 10000));
        // The condition never holds, so this only waits about one second of wall-clock time.
        LocalBackend.await(() -> false, 1000);
        UserBean member = new UserBean();
        member.uuid = "member";
        member.vipStatus = 1; // test code only: a paid member
        UserInfoManager.getInstance().updateUser(member);
        MusicListInfoBean.MusicInfo song = new MusicListInfoBean.MusicInfo();
        song.setSerialNo("100001");
        song.setName("晨光小路");
        song.setNameNorm("晨光小路");
        // TOP_PLAY puts the song ahead of whatever Home was playing. The second isPlaying wait
        // then covers the switch to it.
        EventBus.getDefault().post(new EventOrderSong(EventOrderSong.OrderType.TOP_PLAY, song));
        assertTrue(LocalBackend.await(() -> PlayerManager.getInstance().isPlaying(), 8000));
        return activity;
    }

    private static boolean isMp3(byte[] data) {
        int at = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            // An ID3v2 tag is a 10-byte header plus a size stored as four 7-bit bytes. For
            // example, size bytes 0, 0, 2, 1 give 2<<7 | 1 = 257, so the frame is looked for at
            // byte 267.
            at = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        // an MPEG audio frame header: 11 sync bits, then a layer other than 0
        return data.length > at + 4 && (data[at] & 0xff) == 0xff && (data[at + 1] & 0xe0) == 0xe0 && (data[at + 1] & 0x06) != 0;
    }

    private static String read(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), "ISO-8859-1");
        }
    }

    // True only once the share dialog's title shows and the QR image in the same window has been
    // given a drawable.
    private static boolean qrShown(MainActivity activity) {
        View title = find(activity, "Scan to share your recording");
        View root = title == null ? null : title.getRootView();
        ImageView qr = root == null ? null : root.findViewById(cn.calnovo.karaoke.box.open.R.id.dialog_qrshared_image);
        return qr != null && qr.getDrawable() != null;
    }

    // Looks up an id only in dialogs of UniversalDialog fragments that are showing, returning the
    // first match in fragment order. The unchecked cast fails at the caller if the view is another
    // type.
    @SuppressWarnings("unchecked")
    public static <T extends View> T view(MainActivity activity, int id) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            Dialog dialog = fragment instanceof UniversalDialog ? ((UniversalDialog) fragment).getDialog() : null;
            View found = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView().findViewById(id) : null;
            if (found != null) return (T) found;
        }
        return null;
    }

    // Same search as view, but by text: a TextView whose text contains the given string, in the
    // first showing UniversalDialog that has one.
    public static View find(MainActivity activity, String text) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            Dialog dialog = fragment instanceof UniversalDialog ? ((UniversalDialog) fragment).getDialog() : null;
            if (dialog != null && dialog.isShowing()) {
                View found = find(dialog.getWindow().getDecorView(), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    // Depth-first search that tests a view before its children and children in index order. It
    // matches by substring, so a longer label containing the text also counts.
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
