/*
 * The TV stand-in (not part of the app): runs the manifest's launcher activity under Robolectric, as a TV would,
 * reads remote-control keys from standard input and prints, after each, what the screen shows. Started by tv.Tv
 * (build/start.sh). Commands: up down left right ok back menu 0-9 (several keys on a line are typed 0.1 s apart), wait N (let N seconds pass), dongle (attach the USB
 * mic dongle, Devices), blemic (connect the BLE mic), band [BPM] (a heart-rate band comes in range, Band), band drop, shot FILE.png,
 * home (the HOME key; again: back to the app from the TV's home screen), net off|on (the network goes, or comes back), quit;
 * and what reaches a TV from outside: push JSON (a push message, as the push service delivers it), voice JSON (a voice
 * result, as the voice assistant hands it to the app's voice service), headset play|next (a headset key),
 * open JSON|URI (another app starts the launcher activity with the extra "data", or with that deep-link URI), js
 * INTERFACE.METHOD [ARG...] (a call from the shown web page's script to an interface the app added).
 * Services the app starts are created and run as the system would.
 */
package tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = {Devices.DongleConnection.class,
        Devices.EffectEqualizer.class, Devices.EffectBassBoost.class, Devices.WebEngine.class, Devices.Installer.class,
        Devices.Video.class})
public class TvSession {
    private Activity current;
    private final Map<String, org.robolectric.android.controller.ActivityController<? extends Activity>> live = new HashMap<>();
    /** The activities the shown one covers, the nearest first (the task's back stack). */
    private final java.util.Deque<org.robolectric.android.controller.ActivityController<? extends Activity>> covered = new java.util.ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private android.widget.Toast lastToast;
    private Band band;
    private boolean away;

    @Test
    public void run() throws Exception {
        Devices.install(RuntimeEnvironment.getApplication());
        // A TV has no touch screen: views take focus from the remote's keys.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // The app comes installed on the box with the permissions its manifest asks for.
        android.content.pm.PackageInfo pkg = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS);
        if (pkg.requestedPermissions != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(pkg.requestedPermissions);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo info = launcherActivity(launcher);
        if (info == null) {
            System.out.println("! no launcher activity is in the build yet (README: files still out of the build)");
            return;
        }
        current = start(Class.forName(info.name).asSubclass(Activity.class),
                launcher.setClassName(info.packageName, info.name));
        settle(2);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            if (line.equals("blemic")) {
                Devices.connectBleMic();
            } else if (line.equals("hdmi")) {
                org.robolectric.shadows.ShadowDisplayManager.addDisplay("w960dp-h540dp-land-xhdpi");
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED"));
                settle(1);
            } else if (line.equals("net off") || line.equals("net on")) {
                Devices.network(RuntimeEnvironment.getApplication(), line.equals("net on"));
                settle(2);
            } else if (line.equals("band drop")) {
                if (band != null) band.drop();
                System.out.println("band out of range");
            } else if (line.startsWith("band")) {
                int bpm = line.length() > 4 ? Integer.parseInt(line.substring(4).trim()) : 96;
                if (band == null) band = new Band(RuntimeEnvironment.getApplication(), bpm);
                band.bpm = bpm;
                System.out.println("band in range, " + bpm + " bpm");
            } else if (line.equals("dongle")) {
                Devices.attachDongle(RuntimeEnvironment.getApplication());
                settle(5);
            } else if (line.equals("home")) {
                // The HOME key: the TV's home screen comes in front and the shown activity stops; "home" again is the
                // app's icon there, which brings the app's task back as it was (restart).
                org.robolectric.android.controller.ActivityController<? extends Activity> shown = live.get(current.getClass().getName());
                away = !away;
                if (away) shown.pause().stop();
                else shown.restart().start().resume();
                settle(1);
                if (away) {
                    System.out.println("== the TV's home screen (the app is in the background)");
                    continue;
                }
            } else if (line.startsWith("wait")) {
                settle(line.length() > 4 ? Double.parseDouble(line.substring(4).trim()) : 1);
            } else if (line.startsWith("shot ")) {
                shot(line.substring(5).trim());
                continue;
            } else if (line.startsWith("open ")) {
                String arg = line.substring(5).trim();
                Intent open = new Intent(Intent.ACTION_MAIN).setClassName(info.packageName, info.name);
                if (arg.startsWith("{")) open.putExtra("data", arg);
                else open.setData(android.net.Uri.parse(arg));
                current = start(Class.forName(info.name).asSubclass(Activity.class), open);
                settle(1);
            } else if (line.startsWith("js ")) {
                if (!callPage(line.substring(3).trim().split(" "))) {
                    System.out.println("? js INTERFACE.METHOD [ARG...] (a call from the shown web page's script)");
                    continue;
                }
                settle(1);
            } else if (line.startsWith("push ") || line.startsWith("voice ") || line.startsWith("headset ")) {
                if (!deliver(line)) {
                    System.out.println("? push JSON | voice JSON | headset play|next");
                    continue;
                }
                settle(1);
            } else {
                String[] keys = line.split(" +");
                if (!java.util.Arrays.stream(keys).allMatch(key -> keyCode(key) != null)) {
                    System.out.println("? keys: up down left right ok back menu 0-9 (several on a line: typed 0.1 s apart) | home | wait N | dongle | blemic | band [BPM] | net off|on | shot FILE.png | quit");
                    continue;
                }
                for (int i = 0; i < keys.length; i++) {
                    press(keyCode(keys[i]));
                    settle(i == keys.length - 1 ? 1 : 0.1);
                }
            }
            show();
        }
    }

    /** A push message, a voice result or a headset key, handed to the app as Android would. */
    private static boolean deliver(String line) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        String arg = line.substring(line.indexOf(' ') + 1).trim();
        if (line.startsWith("push ")) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent()
                    .setClassName(pkg, "cn.calnovo.karaoke.box.receiver.CalnovoMessageReceiver").putExtra("body", arg));
        } else if (line.startsWith("voice ")) {
            RuntimeEnvironment.getApplication().startService(new Intent("cn.calnovo.karaoke.voiceservice.calnovo")
                    .setClassName(pkg, "cn.calnovo.karaoke.box.service.VoiceServiceCalnovo").putExtra("voiceResult", arg));
        } else {
            int code = arg.equals("play") ? KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    : arg.equals("next") ? KeyEvent.KEYCODE_MEDIA_NEXT : -1;
            if (code < 0) return false;
            long now = SystemClock.uptimeMillis();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setClassName(pkg, "cn.calnovo.karaoke.box.receiver.HeadsetButtonReceiver")
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0)));
        }
        return true;
    }

    /** What the shown web page's script does with {@code JSCampaign.getDeviceInfo()}: calls the interface the app added. */
    private boolean callPage(String[] call) throws Exception {
        Dialog dialog = topDialog();
        android.webkit.WebView web = webView((dialog != null ? dialog.getWindow() : current.getWindow()).getDecorView());
        int dot = call[0].indexOf('.');
        Object bridge = web == null || dot < 0 ? null : shadowOf(web).getJavascriptInterface(call[0].substring(0, dot));
        if (bridge == null) return false;
        for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(call[0].substring(dot + 1)) && m.getParameterCount() == call.length - 1
                    && m.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                m.setAccessible(true); // a page reaches the methods of a private bridge class too
                System.out.println("  js returned: " + m.invoke(bridge, (Object[]) java.util.Arrays.copyOfRange(call, 1, call.length)));
                return true;
            }
        }
        return false;
    }

    private static android.webkit.WebView webView(View view) {
        if (view instanceof android.webkit.WebView && view.isShown()) return (android.webkit.WebView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            android.webkit.WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Creates a started service once and hands it each start, as the system does. */
    private void runStartedServices() {
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (started.getComponent() == null) continue;
            String name = started.getComponent().getClassName();
            try {
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
                    services.put(name, controller);
                }
                controller.withIntent(started).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                System.out.println("! no such service: " + name);
            } catch (RuntimeException e) {
                System.out.println("! service " + name + " failed: " + e);
            }
        }
    }

    private static ActivityInfo launcherActivity(Intent launcher) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<ResolveInfo> found = pm.queryIntentActivities(launcher, 0);
        return found.isEmpty() ? null : found.get(0).activityInfo;
    }

    /**
     * Starts an activity as the platform does: the shown one pauses, the new one comes up, then the one it covers stops
     * (and is destroyed if it finished). One whose manifest entry is singleTask and that still runs gets the intent
     * instead, restarted first if it was under another.
     */
    private Activity start(Class<? extends Activity> cls, Intent intent) throws Exception {
        org.robolectric.android.controller.ActivityController<? extends Activity> running = live.get(cls.getName()),
                shown = current == null ? null : live.get(current.getClass().getName());
        if (shown != null) shown.pause();
        if (running != null && !running.get().isDestroyed() && RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(new android.content.ComponentName(RuntimeEnvironment.getApplication(), cls), 0)
                .launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            if (running == shown) return running.newIntent(intent).resume().get();
            // Brought to the front, it clears the activities above it in its task.
            while (covered.contains(running)) {
                org.robolectric.android.controller.ActivityController<? extends Activity> above = covered.pop();
                if (above != running) above.destroy();
            }
            running.restart().start().newIntent(intent).resume();
        } else {
            running = Robolectric.buildActivity(cls, intent).setup();
            live.put(cls.getName(), running);
            // The connectivity broadcast is sticky: a receiver the new activity registered for it gets the current network.
            android.net.ConnectivityManager network = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(android.net.ConnectivityManager.EXTRA_NETWORK_INFO, network.getActiveNetworkInfo()));
        }
        if (shown != null) shown.stop();
        if (shown != null && shown.get().isFinishing()) shown.destroy();
        else if (shown != null) covered.push(shown);
        return running.get();
    }

    /**
     * The shown activity finished by itself: as the platform does, it pauses, the nearest covered one that still runs
     * comes back (restart, start, resume), then the finished one stops and is destroyed.
     */
    private void back() {
        while (!covered.isEmpty() && covered.peek().get().isFinishing()) covered.pop().destroy();
        if (covered.isEmpty()) return;
        org.robolectric.android.controller.ActivityController<? extends Activity> finished = live.get(current.getClass().getName()),
                under = covered.pop();
        finished.pause();
        under.restart().start().resume();
        finished.stop().destroy();
        current = under.get();
    }

    private static Integer keyCode(String key) {
        switch (key) {
            case "up": return KeyEvent.KEYCODE_DPAD_UP;
            case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "ok": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "back": return KeyEvent.KEYCODE_BACK;
            case "menu": return KeyEvent.KEYCODE_MENU;
            default:
                return key.length() == 1 && Character.isDigit(key.charAt(0))
                        ? KeyEvent.KEYCODE_0 + (key.charAt(0) - '0') : null;
        }
    }

    /** Sends a key press to the top window: the newest shown dialog, else the current activity. */
    private void press(int code) {
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0);
        KeyEvent up = new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0);
        Dialog dialog = topDialog();
        boolean handled;
        if (dialog != null) {
            handled = dialog.dispatchKeyEvent(down);
            dialog.dispatchKeyEvent(up);
        } else {
            handled = current.dispatchKeyEvent(down);
            current.dispatchKeyEvent(up);
        }
        if (!handled) moveFocus(code, dialog != null ? dialog.getWindow().getDecorView() : current.getWindow().getDecorView());
    }

    /** An arrow key nothing handled moves the focus to the next view that way, as the window system does. */
    private static void moveFocus(int code, View root) {
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focused = root.findFocus();
        View next = direction == 0 || focused == null ? null : focused.focusSearch(direction);
        if (next != null && next != focused && next.requestFocus(direction)) return;
        if (focused != null && direction != 0) root.dispatchUnhandledMove(focused, direction);
    }

    /** Lets time pass on the main looper while background threads (network) answer, and follows activity starts. */
    private void settle(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (band != null) band.tick();
            runStartedServices();
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    current = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                } catch (ClassNotFoundException e) {
                    System.out.println("! no such activity: " + next.getComponent().getClassName());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            if (current.isFinishing() && !away) back();
        } while (System.currentTimeMillis() < end);
    }

    private static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && !(shown.get(i) instanceof android.app.Presentation)) return shown.get(i);
        }
        return null;
    }

    private void show() {
        StringBuilder out = new StringBuilder("== " + current.getClass().getSimpleName()
                + (current.isFinishing() ? " (finishing)" : "") + "\n");
        Dialog dialog = topDialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : current.getWindow().getDecorView();
        if (dialog != null) out.append("  [dialog]\n");
        View focused = root.findFocus();
        out.append("  focus: ").append(focused == null ? "-" : describe(focused)).append('\n');
        texts(root, out);
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            String text = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
            out.append("  [toast] ").append(text != null ? text : "").append('\n');
            if (toast.getView() != null) texts(toast.getView(), out);
        }
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof android.app.Presentation && shown.isShowing()) {
                out.append("  [second screen]\n");
                texts(shown.getWindow().getDecorView(), out);
            }
        }
        android.webkit.WebView web = webView(root);
        if (web != null) {
            out.append("  web page: ").append(shadowOf(web).getLastLoadedUrl()).append('\n');
            if (shadowOf(web).getLastEvaluatedJavascript() != null) {
                out.append("  page script run: ").append(shadowOf(web).getLastEvaluatedJavascript()).append('\n');
            }
        }
        System.out.print(out);
        System.out.flush();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.isAttachedToWindow() ? !view.isShown() : view.getVisibility() != View.VISIBLE) return; // a toast's view is never attached
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append("  ").append(view.isFocused() ? "> " : "  ").append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    private static String describe(View view) {
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = "#" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException ignored) {
                id = "#" + view.getId();
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        return view.getClass().getSimpleName() + id + text;
    }

    private void shot(String file) throws Exception {
        View root = current.getWindow().getDecorView();
        Dialog dialog = topDialog();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        try (FileOutputStream outFile = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outFile);
        }
        System.out.println("saved " + file);
    }
}
