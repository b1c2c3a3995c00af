package cn.calnovo.karaoke.box.singdancerap;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import android.widget.TextView;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import cn.calnovo.karaoke.box.LocalBackend;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.miniprogram.LocalPushHandler;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.score.view.ScoreResultDialog;
import cn.calnovo.karaoke.box.dialog.recorder.RecorderDialogControllerTest;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.player.advise.PlayDispatcherType;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.singdancerap.ui.SportPlayerSessionFacade;
import tv.Band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Heart rate reaching the app without the chooser: reconnect, mini program, LAN UDP. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HeartRateManagerTest {
    @BeforeClass
    public static void server() throws Exception {
        LocalBackend.start();
    }

    @Before
    public void reset() throws Exception {
        HeartRateTestSupport.reset();
    }

    @After
    public void finish() throws Exception {
        RecorderDialogControllerTest.closeMain();
    }

    /**
     * The player screen reconnects the remembered band, and its readings are the live heart rate; when the link
     * drops, the band is connected again by itself.
     */
    @Test
    public void thePlayerScreenReconnectsTheRememberedBand() throws Exception {
        Band band = new Band(RuntimeEnvironment.getApplication(), 101);
        PreferenceStore.getInstance().putString(Preference.HEART_RATE_LAST_DEVICE_ADDRESS, Band.ADDRESS);
        PreferenceStore.getInstance().putString(Preference.HEART_RATE_LAST_DEVICE_NAME, "HR Band");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(LocalBackend.await(() -> { band.tick(); return bpm() == 101; }, 5000));

        band.drop();
        band.bpm = 130;
        assertTrue(LocalBackend.await(() -> { band.tick(); return bpm() == 130; }, 20000));
    }

    /** Heart rate sent over the LAN (JSON datagrams to UDP port 9999) is the live heart rate once the player screen is up. */
    @Test
    public void udpDatagramsOnPort9999AreTheLiveHeartRate() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(LocalBackend.await(() -> { sendUdp(97); return bpm() == 97; }, 5000));
        assertEquals(HeartRateDataSource.UDP, HeartRateManager.peekInstance().getLiveSnapshot().getSource());
    }

    /**
     * A pushed reading (fun 26) shows as the live heart rate and binds the transfer at the server; -1 unbinds;
     * a binding with no reading for 10 s is unbound by itself.
     */
    @Test
    public void miniProgramReadingsBindTheTransferAndMinusOneOrSilenceUnbinds() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        LocalBackend.await(() -> false, 1000);
        push("{\"fun\":26,\"target\":{\"bpm\":88,\"userUuid\":\"MINI-1\"}}");
        assertTrue(LocalBackend.await(() -> bpm() == 88 && boundAtServer().contains("\"MINI-1\""), 5000));
        assertEquals(HeartRateDataSource.MINI_PROGRAM, HeartRateManager.peekInstance().getActiveDataSource());
        assertEquals("MINI-1", PreferenceStore.getInstance().getString(Preference.HEART_RATE_MINI_PROGRAM_USER_UUID, null));

        push("{\"fun\":26,\"target\":\"{\\\"bpm\\\":-1}\"}");
        assertTrue(LocalBackend.await(() -> !boundAtServer().contains("MINI-1"), 5000));

        push("{\"fun\":26,\"target\":{\"bpm\":90,\"userUuid\":\"MINI-2\"}}");
        assertTrue(LocalBackend.await(() -> boundAtServer().contains("\"MINI-2\""), 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(LocalBackend.await(() -> !boundAtServer().contains("MINI-2"), 5000));
    }

    /**
     * Over the fullscreen song the overlay shows the band's live bpm; the song is a fitness session, and at
     * its end the record (the band's readings) is submitted (user/score/submit) and the score dialog shows the average
     * the server computed from them; the session lasts as long as the song (the player's milliseconds).
     */
    @Test
    public void aSongSungWithTheBandIsSubmittedAndShownInTheScoreDialog() throws Exception {
        Band band = new Band(RuntimeEnvironment.getApplication(), 110);
        PreferenceStore.getInstance().putString(Preference.HEART_RATE_LAST_DEVICE_ADDRESS, Band.ADDRESS);
        PreferenceStore.getInstance().putString(Preference.HEART_RATE_FEATURE_ENABLED, "true");
        MainActivity activity = RecorderDialogControllerTest.playingSongOfAMember();
        // the member's ordered song itself plays (Home's carousel song may still play while it is prepared)
        assertTrue(LocalBackend.await(() -> PlayerManager.getInstance().isPlaying()
                && PlayerManager.getInstance().getDispatcherType() == PlayDispatcherType.NORMAL, 20000));
        boolean overlayShown = false;
        long songMs = 0;
        for (int second = 0; second < 300 && PlayerManager.getInstance().isPlaying(); second++) {
            songMs = Math.max(songMs, PlayerManager.getInstance().getDuration());
            band.tick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            overlayShown |= texts(activity.findViewById(R.id.player_view_heart_rate_overlay)).contains("110 bpm");
        }
        assertTrue(overlayShown);
        assertTrue(LocalBackend.await(() -> { band.tick(); return heartRateMeta().contains("Average 110 bpm"); }, 10000));
        java.lang.reflect.Field last = SportPlayerSessionFacade.class.getDeclaredField("lastSummary");
        last.setAccessible(true);
        SportPlayerSessionFacade.SessionSummary session = (SportPlayerSessionFacade.SessionSummary) last.get(SportPlayerSessionFacade.getInstance());
        assertTrue(songMs + " ms song, session " + (session.endMs - session.startMs) + " ms",
                songMs > 30_000 && Math.abs(session.endMs - session.startMs - songMs) < 5000);
    }

    private static String texts(android.view.View view) {
        if (view == null || !view.isShown()) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder texts = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) texts.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    private static String heartRateMeta() {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView meta = dialog instanceof ScoreResultDialog && dialog.isShowing() ? dialog.findViewById(R.id.tv_heart_rate_meta) : null;
            if (meta != null && meta.getVisibility() == android.view.View.VISIBLE) return meta.getText().toString();
        }
        return "";
    }

    private static int bpm() {
        HeartRateManager manager = HeartRateManager.peekInstance();
        return manager == null ? 0 : manager.getLiveSnapshot().getHeartRate();
    }

    /** What a phone on the LAN sends (System.currentTimeMillis is the app's clock here). */
    private static void sendUdp(int bpm) {
        byte[] data = ("{\"type\":\"heart_rate\",\"value\":" + bpm + ",\"timestamp\":" + System.currentTimeMillis()
                + ",\"device_id\":\"phone\",\"device_type\":\"phone\"}").getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 9999));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void push(String json) {
        LocalPushHandler.getInstance().handlePush(RuntimeEnvironment.getApplication(), json);
    }

    /** The server's record of the user the transfer is bound to (GET /admin/state). */
    private static String boundAtServer() {
        try (InputStream in = new URL(System.getProperty("karaoke.server") + "admin/state").openStream()) {
            String state = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            int at = state.indexOf("\"fitnessBoundUser\"");
            return at < 0 ? "" : state.substring(at, Math.min(state.length(), at + 40));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
