/*
 * Connects the KaraokeManager microphone SDK to AppSettings and tracks whether a mic is connected
 * and playback has started. init3() builds a dynamic proxy for IKaraokeCallback. Its calls run
 * under the MicManager lock and update connected, mounted and serviceBound, then start or release
 * playback. A generation counter, bumped by init3() and destroy3(), turns callbacks from older
 * proxies into no-ops, and sessionSerial does the same for stale hasMic snapshots. restoreMode,
 * read at each init3(), changes how mounts, service errors and repeated disconnects are handled.
 */
package cn.calnovo.karaoke.box.utils.mic;

import android.content.Context;
import android.util.Log;

import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.observer.ActionObserver;
import cn.calnovo.karaoke.box.utils.device.ForbiddenFuncRules;
import cn.calnovo.karaoke.box.utils.dongle.MicDongleManager;

import com.ralnenix.karaoke.micmanager.KaraokeManager;
import com.ralnenix.karaoke.micmanager.api.IKaraokeCallback;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

public class MicManager {
    /**
     * Application context kept from init3(); isKaraokeSupported() and the toasts use it.
     */
    private Context appContext;
    /**
     * The pending hasMic query started when the service connects, if there is one.
     */
    private Disposable snapshotTask;

    /**
     * Bumped by each cancelSnapshot(). A snapshot result is applied only while the value it
     * captured still matches.
     */
    private long sessionSerial;

    /**
     * Incremented when init3() creates a new proxy and in destroy3(); each CallbackHandler keeps
     * the value it was created with.
     */
    private long generation;
    private volatile boolean enabled;

    private Disposable startSubscription;
    private Disposable snapshotSubscription;

    private IKaraokeCallback callback;
    /**
     * Read from AppSettings at each init3().
     */
    private boolean restoreMode;
    /**
     * True from onServiceConnected until onServiceError or destroy3().
     */
    private boolean serviceBound;
    private volatile boolean connected;
    /**
     * True once the connect toast has been shown and playback requested for the current
     * connection. Disconnects, release2() and destroy3() clear it, so the next mount requests
     * playback again.
     */
    private volatile boolean mounted;

    private final class CallbackHandler implements InvocationHandler {
        /**
         * The generation current when this proxy was made. Once MicManager's generation moves on,
         * every SDK callback through this proxy is ignored.
         */
        private final long generation;

        CallbackHandler(long generation) {
            this.generation = generation;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // All callbacks run under the MicManager lock, so they never interleave with init3(),
            // destroy3(), startPlayback() or a snapshot result.
            synchronized (MicManager.this) {
                return dispatch(proxy, method, args);
            }
        }

        private Object dispatch(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            // Object methods are answered here before the enabled check, so the proxy still works
            // as a collection key after it is disabled. Equality is identity.
            if ("equals".equals(name)) {
                return proxy == (args != null ? args[0] : null);
            }
            if ("hashCode".equals(name)) {
                return System.identityHashCode(proxy);
            }
            if ("toString".equals(name)) {
                return "TLMicImplementCallback";
            }

            // A stale or disabled call is dropped and returns null.
            if (!enabled || generation != MicManager.this.generation) {
                return null;
            }

            if ("onMicMount".equals(name)) {
                handleMicMounted();
            } else if ("onMicUnMount".equals(name)) {
                handleMicUnmounted();
            } else if ("onServiceError".equals(name)) {
                handleServiceError();
            } else if ("onServiceConnected".equals(name)) {
                handleServiceConnected();
            } else if ("onHidKey".equals(name)) {
                // Missing or non-Integer arguments arrive as -1; for example, onHidKey invoked
                // with one argument passes -1 as its second value.
                AppSettings.getInstance().onHidKey(argInt(args, 0), argInt(args, 1));
            } else if ("onMicOn".equals(name)) {
                AppSettings.getInstance().onMicOn();
            } else if ("onMicOff".equals(name)) {
                AppSettings.getInstance().onMicOff();
            } else if ("onEffectData".equals(name)) {
                // The first argument is passed through unchanged, or null when there are no
                // arguments.
                AppSettings.getInstance().onEffectData(args == null || args.length == 0 ? null : args[0], argInt(args, 1));
            } else if ("onMicVolume".equals(name)) {
                AppSettings.getInstance().onMicVolume(argInt(args, 0), argInt(args, 1));
            } else if ("onMicShake".equals(name)) {
                AppSettings.getInstance().onMicShake(argInt(args, 0));
            } else if ("parseOutGain".equals(name)) {
                AppSettings.getInstance().parseOutGain(argInt(args, 0));
            } else if ("onMicPower".equals(name)) {
                AppSettings.getInstance().onMicPower(argInt(args, 0), argInt(args, 1));
            } else if ("onMicOpenNum".equals(name)) {
                AppSettings.getInstance().onMicOpenNum(argInt(args, 0));
            } else if ("onMicTipsVoiceEnd".equals(name)) {
                AppSettings.getInstance().onMicTipsVoiceEnd();
            } else if ("onVoicePress".equals(name)) {
                AppSettings.getInstance().onVoicePress(argInt(args, 0));
            } else if ("onToKSong".equals(name)) {
                AppSettings.getInstance().onToKSong(argInt(args, 0));
            } else if ("onKAgain".equals(name)) {
                AppSettings.getInstance().onKAgain(argInt(args, 0));
            } else if ("onKSwitch".equals(name)) {
                AppSettings.getInstance().onKSwitch(argInt(args, 0));
            } else if ("onKOriAcc".equals(name)) {
                AppSettings.getInstance().onKOriAcc(argInt(args, 0));
            } else if ("onStart".equals(name)) {
                AppSettings.getInstance().onStart();
            }

            // Method names not listed above are ignored.
            return null;
        }
    }

    /**
     * Returns -1 when args is null, too short, or holds a non-Integer at index; for example, a
     * null at index 0 gives -1.
     */
    private static int argInt(Object[] args, int index) {
        if (args == null || args.length <= index || !(args[index] instanceof Integer)) {
            return -1;
        }
        return (Integer) args[index];
    }

    private void cancelSnapshot() {
        // Bumping the serial also invalidates a result that was already queued for the main thread
        // when dispose runs.
        sessionSerial++;
        Disposable task = snapshotTask;
        if (task != null) {
            task.dispose();
            snapshotTask = null;
        }
    }

    private void handleMicMounted() {
        // In restore mode a mount that arrives before the service is bound is ignored; the hasMic
        // snapshot taken when the service connects reports the state instead.
        if (restoreMode && !serviceBound) {
            return;
        }
        // Any pending snapshot is dropped, so an older hasMic answer cannot override this live
        // event.
        cancelSnapshot();
        onMicConnectionChanged(true);
    }

    private void handleMicUnmounted() {
        cancelSnapshot();
        onMicConnectionChanged(false);
    }

    private void handleServiceConnected() {
        Log.d("TLMicImplement", "service connected: generation=" + generation);
        serviceBound = true;
        AppSettings.getInstance().onServiceConnected();

        // Outside restore mode nothing more happens here, and mount events alone drive the state.
        if (!restoreMode) {
            return;
        }

        cancelSnapshot();
        // hasMic is queried on an io thread and applied on the main thread. The captured
        // generation and serial, together with enabled and serviceBound, decide whether the answer
        // still applies. Failures are only logged.
        final long generationSnapshot = generation;
        final long serialSnapshot = sessionSerial;
        snapshotTask = Observable.fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return KaraokeManager.getInstance().hasMic();
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean hasMic) {
                        synchronized (MicManager.this) {
                            if (!enabled || !serviceBound || generationSnapshot != generation
                                    || serialSnapshot != sessionSerial) {
                                return;
                            }
                            Log.d("TLMicImplement", "service mic snapshot: " + hasMic);
                            onMicConnectionChanged(hasMic);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Log.w("TLMicImplement", "service mic snapshot failed", throwable);
                    }
                });
    }

    private void handleServiceError() {
        Log.w("TLMicImplement", "service error: generation=" + generation);
        serviceBound = false;
        // In restore mode, losing the service counts as a disconnect. Because serviceBound is
        // already false, onMicConnectionChanged then skips release2().
        if (restoreMode) {
            cancelSnapshot();
            onMicConnectionChanged(false);
        }
        AppSettings.getInstance().onServiceError();
    }

    private synchronized void registerCallback() {
        KaraokeManager.getInstance().addCallBack(callback);
    }

    private void disposeSubscriptions() {
        if (snapshotSubscription != null) {
            snapshotSubscription.dispose();
            snapshotSubscription = null;
        }

        if (startSubscription != null) {
            startSubscription.dispose();
            startSubscription = null;
        }
    }

    /**
     * Callers in this file hold the MicManager lock. In restore mode, a false report while already
     * disconnected returns at once with no toast. Outside restore mode the same call repeats the
     * unmount notice, the release and the toast.
     */
    private void onMicConnectionChanged(boolean state) {
        boolean changed = connected != state;
        if (restoreMode && !changed && !state) {
            return;
        }

        Log.d("TLMicImplement", "mic state: connected=" + state + ", generation=" + generation);
        if (!state) {
            connected = false;
            AppSettings.getInstance().onMicUnMount();

            mounted = false;

            disposeSubscriptions();
            // In restore mode playback is only released while the service is bound
            if (!restoreMode || serviceBound) {
                release2();
            }
            ToastHelper.getInstance().showBottomText(appContext, "麦克风断开连接了");
        } else {
            connected = true;
            // In restore mode a repeated true does not send onMicMount again; playback and the
            // toast depend only on mounted.
            if (changed || !restoreMode) {
                AppSettings.getInstance().onMicMount();
            }
            if (!mounted) {
                Log.e("TLMicImplement", "麦克风连接上来了");
                ToastHelper.getInstance().showBottomText(appContext, "麦克风连接上来了");
                mounted = true;
                startPlayback();
            }
        }
    }

    private static MicManager instance;

    public static synchronized MicManager getInstance() {
        if (instance == null) {
            instance = new MicManager();
        }
        return instance;
    }

    public synchronized void startPlayback() {
        // Skipped when disabled, or while an earlier start is still held in startSubscription.
        if (!enabled || startSubscription != null) {
            return;
        }

        startSubscription = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                // Runs on an io thread. The nested synchronized block cannot enter until
                // startPlayback() has returned and released the lock, so it sees startSubscription
                // already assigned. Only a result of 0 clears it. Any other result leaves it set,
                // so later startPlayback() calls return early until disposeSubscriptions() runs.
                int result = KaraokeManager.getInstance().startPlay(44100,16,2);
                Log.d("TLMicImplement", "麦克风连接状态：" + result);
                if (result == 0) {
                    synchronized (MicManager.this) {
                        if (startSubscription != null) {
                            startSubscription.dispose();
                            startSubscription = null;
                        }
                    }
                    e.onNext(true);
                }
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.schedulers.Schedulers.io())
        .subscribeWith(new ActionObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {

            }
        });
    }

    public synchronized void destroy3() {
        // enabled is captured before it is cleared, so the SDK is destroyed only if this manager
        // had initialised it.
        boolean release = enabled;
        // The new generation turns every existing proxy into a no-op.
        generation++;
        cancelSnapshot();
        serviceBound = false;

        enabled = false;

        disposeSubscriptions();

        mounted = false;
        boolean wasConnected = connected;
        connected = false;
        // Only restore mode reports the disconnect to AppSettings here; no toast is shown and
        // release2() is not called.
        if (restoreMode && wasConnected) {
            AppSettings.getInstance().onMicUnMount();
        }
        Log.d("TLMicImplement", "destroy: generation=" + generation);
        if (release) {
            KaraokeManager.getInstance().destroy();
        }
    }

    public void init3(Context context) {
        synchronized (this) {
            // Stored before any check, so isKaraokeSupported() and the toasts have a context even
            // when init is skipped.
            appContext = context.getApplicationContext();
            if (!ForbiddenFuncRules.getInstance().isKSongAllowed()) {
                Log.d("TLMicImplement", "init skipped: channel/device capability disabled");
                return;
            }
            restoreMode = AppSettings.getInstance().isMicRestoreMode();
            // Outside restore mode, support is checked before the SDK is initialised. In restore
            // mode it is checked after init, and a failure then tears everything down.
            if (!restoreMode && !isKaraokeSupported()) {
                return;
            }
            // A dongle is required unless AppSettings allows a mic without one.
            if (!MicDongleManager.getInstance().isTlMicConnected()
                    && !AppSettings.getInstance().isMicWithoutDongleAllowed()) {
                Log.d("TLMicImplement", "init skipped: no dongle");
                return;
            }
            try {
                // Only the first call after a destroy builds a new proxy and initialises the SDK;
                // later calls just register the existing callback again.
                if (!enabled) {
                    generation++;
                    callback = (IKaraokeCallback) Proxy.newProxyInstance(
                            IKaraokeCallback.class.getClassLoader(),
                            new Class[]{IKaraokeCallback.class},
                            new CallbackHandler(generation));
                    enabled = true;
                    if (restoreMode) {
                        // In restore mode the callback is registered both before init and after
                        // it.
                        registerCallback();
                    }
                    Log.d("TLMicImplement", "init: generation=" + generation + ", restore=" + restoreMode);
                    KaraokeManager.getInstance().init(appContext, 105);
                    if (restoreMode && !isKaraokeSupported()) {
                        Log.w("TLMicImplement", "init stopped: SDK unsupported after initialization");
                        destroy3();
                        return;
                    }
                }
                registerCallback();
            } catch (Exception e) {
                // Any exception during setup runs destroy3(), which bumps the generation and
                // destroys the SDK if enabled had already been set.
                Log.e("TLMicImplement", "麦克风初始化异常", e);
                destroy3();
            }
        }
    }

    public boolean isKaraokeSupported() {
        // False before init3() has stored a context, or when the SDK check throws.
        if (appContext == null) return false;
        try {
            boolean isSupport = KaraokeManager.getInstance().isKaraokeSupport(appContext);
            Log.e("TLMicImplement", isSupport ? "麦克风可以使用" : "麦克风不可以使用");
            return isSupport;
        } catch (Exception e) {
            Log.e("TLMicImplement", "检测麦克风能力异常", e);
            return false;
        }
    }

    public void resetState() {
        // Same as release2().
        release2();
    }

    public void release2() {
        // The SDK is stopped, flushed and released only while enabled. mounted and the
        // subscriptions are cleared either way, so the next mount event requests playback again.
        if (enabled) {
            KaraokeManager.getInstance().stop();
            KaraokeManager.getInstance().flush();
            KaraokeManager.getInstance().release();
        }
        mounted = false;

        disposeSubscriptions();
    }
}
