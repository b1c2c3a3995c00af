/*
 * Runs a dialog for picking a BLE heart-rate device, switching between a device-list search view
 * and a QR pairing guide once a search ends empty or Bluetooth stays off. createView picks the
 * mode, binds views, registers a Bluetooth state receiver and posts the first scan. SDK callbacks,
 * a one-second poll, a scan timeout and a retry task are all funnelled onto the main thread and
 * change shared state: pendingAddress while connecting, boundAddress once connected, foundCount,
 * and the flags bluetoothDisabled, locationBlocked, qrMode and destroyed. Each connection attempt
 * gets a fresh attemptId, so aborts that name an older attempt do nothing. List updates are
 * wrapped in adapter snapshots so the focused row can be scrolled back into view, and onShow tears
 * all of this down and sets destroyed so queued work does nothing.
 */
package cn.calnovo.karaoke.box.dialog.contenter.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import cn.calnovo.karaoke.box.adapter.HeartRateDeviceAdapter;
import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.singdancerap.HeartRateDevice;
import cn.calnovo.karaoke.box.singdancerap.HeartRateError;
import cn.calnovo.karaoke.box.singdancerap.HeartRateErrorCode;
import cn.calnovo.karaoke.box.singdancerap.HeartRateManager;
import cn.calnovo.karaoke.box.singdancerap.HeartRateSdkListener;
import cn.calnovo.karaoke.box.singdancerap.HeartRateSdkState;
import cn.calnovo.karaoke.box.singdancerap.HeartRateStats;
import cn.calnovo.karaoke.box.singdancerap.HeartRateTracker;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.utils.APPUtils;
import cn.calnovo.karaoke.box.utils.UserInfoManager;

import com.calnovo.ui.dialog.DialogHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import me.jessyan.autosize.utils.AutoSizeUtils;

public class HeartRateDeviceChooseContenter extends DialogHolder<Object> {

    /**
     * Delay before onScanTimeout may give up on an empty search and switch to the QR guide; it is
     * counted from the first schedule because scheduleScanTimeout does not re-post while one is
     * pending.
     */
    private static final int SCAN_TIMEOUT_MS = 15000;
    /**
     * Window given to each connection attempt; checkConnectionTimeout fails the attempt once
     * System.currentTimeMillis() reaches attemptDeadline.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    /**
     * Period of pollTask, which pulls the SDK's device list and checks the connection while
     * scanEnabled is set.
     */
    private static final int POLL_INTERVAL_MS = 1000;
    /**
     * Length of the ignoreUntil window after a restart, during which processConnectionEvent drops
     * events that are not fatal errors.
     */
    private static final int IGNORE_DURATION_MS = 1000;
    /**
     * Delay between scanRetryTask runs; scheduleScanRetry removes any queued run first, so each
     * call restarts this delay.
     */
    private static final int SCAN_RETRY_DELAY_MS = 21000;
    /**
     * Upper bound on retryCount per session; once reached, an empty scan result shows the
     * no-device text instead of the searching text.
     */
    private static final int SCAN_RETRY_MAX = 2;
    /**
     * Minimum grace after beginAttempt during which fatal errors are only recorded, not acted on;
     * lingerUntil can stretch it further.
     */
    private static final long CONNECT_LINGER_MS = 250L;
    /**
     * Duration passed to startBleScan each time ensureLocationReady starts a scan.
     */
    private static final long BLE_SCAN_DURATION_MS = 10000L;

    /**
     * Action to resume when the host reports the Bluetooth request result: SEARCH restarts the
     * scan, CONNECT connects pendingDevice.
     */
    private enum PendingBleAction { NONE, SEARCH, CONNECT }

    /** Set once a search ended without any device; later dialogs then open in QR mode. */
    private static boolean bleGuideDismissed;

    /**
     * Host hook asked to turn Bluetooth on; the host must answer through onBluetoothRequestResult
     * (or onBluetoothResult), which consumes pendingAction.
     */
    public interface BluetoothRequestListener {
        void onBluetoothRequest(HeartRateDeviceChooseContenter contenter);
    }

    @NonNull
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable dismissCallback;
    @NonNull
    private final InitialMode initialMode;
    @Nullable
    private final BluetoothRequestListener bluetoothRequester;
    @NonNull
    private PendingBleAction pendingAction = PendingBleAction.NONE;
    @Nullable
    private HeartRateDevice pendingDevice;
    @Nullable
    private View rootView;
    @Nullable
    private View panelView;
    @Nullable
    private View bleContent;
    @Nullable
    private View qrContent;
    @Nullable
    private SwitchCompat featureSwitch;
    @Nullable
    private TextView statusText;
    @Nullable
    private TextView hintText;
    @Nullable
    private TextView nearbyCountText;
    @Nullable
    private TextView rescanButton;
    @Nullable
    private ListView deviceList;
    @Nullable
    private HeartRateDeviceAdapter deviceAdapter;
    @Nullable
    private HeartRateManager sdkManager;
    @Nullable
    private HeartRateBindQrHolder bindGuide;
    /**
     * Address of the device being connected, or null when no attempt is in progress; it may hold a
     * raw or a normalized address, so comparisons go through normalizeAddress.
     */
    @Nullable
    private String pendingAddress;
    @Nullable
    private String pendingName;
    /**
     * Wall-clock deadline in milliseconds for the pending attempt; 0 means no deadline is running.
     */
    private long attemptDeadline;
    /**
     * Address of the device shown as connected; set only by promotePendingToBound or by
     * resumeSession when the SDK already reports a connection.
     */
    @Nullable
    private String boundAddress;
    /**
     * Size of the last de-duplicated scan list, which excludes any preferred device prepended for
     * display.
     */
    private int foundCount;
    private int retryCount;
    /**
     * Once the no-device text is shown, SCANNING and CONNECTING state changes stop overwriting the
     * status until a scan finds something or a session restarts.
     */
    private boolean emptyNotified;
    /**
     * Set whenever an attempt starts; while true, resumeSession does not auto-reconnect to the
     * preferred device. The rescan button clears it.
     */
    private boolean userInitiated;
    private boolean destroyed;
    /**
     * True while resumeSession runs, which makes captureScrollAnchor return null so a snapshot
     * taken then carries no anchor.
     */
    private boolean refreshing;
    /**
     * Gate checked by schedulePoll and pollTask; cancelScanPolling clears it so a queued poll does
     * nothing.
     */
    private boolean scanEnabled;
    private boolean qrMode;
    private boolean bluetoothDisabled;
    @Nullable
    private Context receiverContext;
    @Nullable
    private BroadcastReceiver stateReceiver;
    /**
     * Bumped by every anchor scroll and reset; layout listeners and snapshots carrying an older
     * value know they are stale and skip their work.
     */
    private int scrollGeneration;
    @Nullable
    private ScrollAnchor scrollAnchor;
    private boolean scanTimeoutPending;
    @Nullable
    private Runnable pendingInit;
    @Nullable
    private LocationRequestListener locationRequester;
    private boolean locationBlocked;
    /**
     * attemptActive and attemptLinked mark whether an attempt is open and whether the SDK accepted
     * its connect request; attemptId changes on every begin and reset.
     */
    private boolean attemptActive;
    private boolean attemptLinked;
    private long attemptId;
    @Nullable
    private String attemptAddress;
    /**
     * Code and message of the SDK's last error at the start of the attempt, or of the last error
     * seen during its grace window; isPendingDeviceEvent treats a matching error as left over.
     */
    private HeartRateErrorCode attemptErrorCode;
    @Nullable
    private String attemptErrorMessage;
    private long errorGraceUntil;
    /**
     * Only ever raised; extendDeadline pushes it to a linked attempt's deadline so the next
     * attempt's grace window covers errors still arriving from the earlier link.
     */
    private long lingerUntil;
    private long ignoreUntil;
    @Nullable
    private ViewTreeObserver focusObserver;
    @Nullable
    private ViewTreeObserver.OnGlobalFocusChangeListener focusListener;
    @Nullable
    private ListView scrollListView;
    @Nullable
    private ViewTreeObserver scrollObserver;
    @Nullable
    private ViewTreeObserver.OnGlobalLayoutListener scrollLayoutListener;

    /**
     * Re-runs an empty search: up to SCAN_RETRY_MAX times it stops the BLE scan, starts a new one
     * through ensureLocationReady and reposts itself; any found device, pending attempt or bound
     * device ends the chain.
     */
    private final Runnable scanRetryTask = new Runnable() {
        @Override
        public void run() {
            // Bails out in any state where scanning is off or the dialog has no list.
            if (destroyed || qrMode || bluetoothDisabled || locationBlocked
                    || sdkManager == null || deviceAdapter == null) {
                return;
            }
            if (!scanEnabled || foundCount > 0 || pendingAddress != null || boundAddress != null) {
                return;
            }
            // At the cap the task stops re-posting itself; applyDeviceList then shows the
            // no-device text on the next empty result.
            if (retryCount >= SCAN_RETRY_MAX) {
                return;
            }
            retryCount++;
            sdkManager.stopBleScan();
            // Passing false shows the location error without asking the host for permission again.
            if (!ensureLocationReady(false)) {
                return;
            }
            updateDeviceList(sdkManager.getBleDevices());
            mainHandler.postDelayed(this, SCAN_RETRY_DELAY_MS);
        }
    };

    private final Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before the callback so code run from onScanTimeout can schedule
            // a new timeout.
            scanTimeoutPending = false;
            onScanTimeout();
        }
    };

    public HeartRateDeviceChooseContenter(
            @Nullable Runnable dismissCallback,
            @Nullable InitialMode initialMode,
            @Nullable BluetoothRequestListener bluetoothRequester
    ) {
        this.dismissCallback = dismissCallback;
        // A null mode falls back to AUTO, so createView always has a mode to branch on.
        this.initialMode = initialMode == null ? InitialMode.AUTO : initialMode;
        this.bluetoothRequester = bluetoothRequester;
    }

    /**
     * Requires API 18 or later, the BLE system feature and a default adapter; any RuntimeException
     * on the way counts as unsupported.
     */
    public static boolean isBleSupported(@Nullable Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null
                    || !packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return false;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static boolean isBluetoothEnabled() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns 0 when a BLE scan may run, otherwise the message explaining what
     * location permission or setting is missing.
     */
    public static int locationBlockReason(Context context) {
        // Below Android 6 no runtime location check is made. Otherwise fine-location permission is
        // checked first; then location services are read from LocationManager on Android 9 and
        // later, or from the secure location_mode setting (0 meaning off) on older releases. A
        // lookup error counts as disabled.
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < Build.VERSION_CODES.M) {
            return 0;
        }
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION")
                != PackageManager.PERMISSION_GRANTED) {
            return R.string.heart_rate_location_permission_required;
        }
        boolean locationEnabled = true;
        try {
            if (sdkInt >= Build.VERSION_CODES.P) {
                LocationManager locationManager =
                        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager == null || !locationManager.isLocationEnabled()) {
                    locationEnabled = false;
                }
            } else if (Settings.Secure.getInt(context.getContentResolver(), "location_mode", 0) == 0) {
                locationEnabled = false;
            }
        } catch (RuntimeException unavailable) {
            locationEnabled = false;
        }
        return locationEnabled ? 0 : R.string.heart_rate_location_service_required;
    }

    @Override
    public View createView(@NonNull Context context, @Nullable ViewGroup container) {
        // Steps run in this order so panel sizing and the switch are ready before the mode branch
        // below picks which content to show.
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_heart_rate_device_choose, container, false);
        panelView = rootView.findViewById(R.id.heart_rate_dialog_panel);
        layoutPanel(context);
        bindFeatureSwitch(featureSwitch = rootView.findViewById(R.id.sw_heart_rate_feature));
        // Tapping outside the panel dismisses the dialog through the host callback.
        rootView.setOnClickListener(v -> {
            if (dismissCallback != null) {
                dismissCallback.run();
            }
        });
        View panelView = this.panelView;
        // An empty listener consumes taps inside the panel so they do not reach the root's dismiss
        // listener.
        if (panelView != null) panelView.setOnClickListener(v -> { /* consume */ });
        bleContent = rootView.findViewById(R.id.heart_rate_ble_content);
        qrContent = rootView.findViewById(R.id.heart_rate_qr_content);
        // Three starting states: QR with the Bluetooth-off guide when asked for, QR with the plain
        // guide when BLE is missing or an earlier search came up empty, otherwise the BLE list.
        if (initialMode == InitialMode.QR_BLUETOOTH_DISABLED) {
            showBindGuide(false, R.string.heart_rate_bind_guide_bluetooth_disabled);
            focusViewLater(featureSwitch);
        } else if (!isBleSupported(context) || bleGuideDismissed) {
            showBindGuide(false, R.string.heart_rate_bind_guide);
            focusViewLater(featureSwitch);
        } else {
            if (bleContent != null) bleContent.setVisibility(View.VISIBLE);
            if (qrContent != null) qrContent.setVisibility(View.GONE);
            if (featureSwitch != null) {
                featureSwitch.setNextFocusDownId(R.id.tv_rescan);
            }
            // bindViews must run before scheduleInit, because startScanAfterInit returns without
            // scanning while deviceAdapter is null.
            bindViews(context);
            registerStateReceiver(context);
            focusViewLater(featureSwitch);
            if (isBluetoothEnabled()) {
                scheduleInit(context);
            } else {
                showBluetoothDisabled();
            }
        }
        return rootView;
    }

    /**
     * Sizes the root to the full screen height and the panel to the same height, with its width
     * converted by AutoSizeUtils.mm2px.
     */
    private void layoutPanel(@NonNull Context context) {
        int screenH = APPUtils.getScreenHeight(context);
        ViewGroup.LayoutParams rlp = rootView.getLayoutParams();
        if (rlp == null) {
            rlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenH);
        } else {
            rlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            rlp.height = screenH;
        }
        rootView.setLayoutParams(rlp);
        rootView.setMinimumHeight(screenH);

        if (panelView == null) {
            return;
        }
        ViewGroup.LayoutParams panelParams = panelView.getLayoutParams();
        if (panelParams != null) {
            panelParams.height = screenH;
            panelParams.width = AutoSizeUtils.mm2px(context, 720);
            panelView.setLayoutParams(panelParams);
        }
    }

    /**
     * Defers the first scan to the root view's message queue and keeps the runnable so teardown or
     * a mode switch can remove it; any earlier queued init is cancelled first.
     */
    private void scheduleInit(@NonNull Context context) {
        cancelPendingInit();
        Context appCtx = context.getApplicationContext();
        if (appCtx == null) {
            appCtx = context;
        }
        final Context ctx = appCtx;
        pendingInit = () -> startScanAfterInit(ctx);
        rootView.post(pendingInit);
    }

    /**
     * Bluetooth is checked again because it may have been turned off between posting and running.
     */
    private void startScanAfterInit(@NonNull Context context) {
        pendingInit = null;
        if (destroyed || rootView == null || deviceAdapter == null) {
            return;
        }
        if (!isBluetoothEnabled()) {
            showBluetoothDisabled();
            return;
        }
        ensureSdkManager(context);
        startScan();
    }

    /**
     * Entry point for the rescan button and retryAfterLocation; with Bluetooth off it asks the
     * host and resumes the search from onBluetoothRequestResult.
     */
    private void startSearchFlow() {
        if (destroyed || qrMode) {
            return;
        }
        if (!isBluetoothEnabled()) {
            deferUntilBluetooth(PendingBleAction.SEARCH, null);
            return;
        }
        bluetoothDisabled = false;
        if (rootView != null) {
            ensureSdkManager(rootView.getContext());
        }
        startScan();
    }

    /**
     * Creates the manager once per dialog and registers sdkListener on it; onShow removes the
     * listener and nulls the field.
     */
    private void ensureSdkManager(@Nullable Context context) {
        if (sdkManager != null || context == null) {
            return;
        }
        Context appCtx = context.getApplicationContext();
        sdkManager = HeartRateManager.getOrCreate(appCtx != null ? appCtx : context);
        sdkManager.addListener(sdkListener);
    }

    /** Restarts the search without restoring the focused row. */
    private void startScan() {
        restartScan(false);
    }

    /** Restarts the search; with preserveAnchor the focused row is kept in place. */
    private void restartScan(boolean preserveAnchor) {
        // Does nothing until createView has bound the list and the manager exists.
        if (sdkManager == null || deviceAdapter == null) {
            return;
        }
        if (!isBluetoothEnabled()) {
            showBluetoothDisabled();
            return;
        }
        bluetoothDisabled = false;
        locationBlocked = false;
        // The anchor must be taken before resetScrollListener, which clears scrollAnchor; a scroll
        // already in flight keeps its anchor instead of capturing a new one.
        ScrollAnchor anchor = preserveAnchor
                ? (scrollAnchor == null ? captureScrollAnchor() : scrollAnchor) : null;
        resetScrollListener();
        // Restores the caller's value rather than false, so nested calls keep the outer refreshing
        // state.
        boolean previousRefreshing = refreshing;
        refreshing = true;
        try {
            resumeSession();
        } finally {
            refreshing = previousRefreshing;
        }
        if (preserveAnchor) {
            restoreScrollAnchor(anchor);
        }
    }

    /**
     * Skips the scroll if focus is elsewhere in the dialog; with an empty list, focus moves to the
     * rescan button when it is visible.
     */
    private void restoreScrollAnchor(@Nullable ScrollAnchor anchor) {
        if (anchor == null || destroyed || qrMode || bluetoothDisabled || locationBlocked) {
            return;
        }
        View root = rootView;
        if (root == null || deviceList == null || deviceAdapter == null) {
            return;
        }
        // Leave focus alone when it sits outside the list.
        if (root.findFocus() != null && !deviceList.hasFocus()) {
            return;
        }
        if (deviceAdapter.getCount() > 0) {
            scrollToAnchor(anchor);
        } else if (rescanButton != null && rescanButton.isShown()) {
            rescanButton.requestFocus();
        }
    }

    /**
     * Resets the per-search state and chooses one of three paths: keep an existing connection,
     * auto-reconnect to the preferred device, or start a plain scan. It then starts polling and
     * the scan timeout, plus the retry chain only when nothing is being connected. The caller must
     * have non-null sdkManager, deviceAdapter and text views.
     */
    private void resumeSession() {
        if (qrMode) {
            return;
        }
        HeartRateDevice preferred = sdkManager.getPreferredDevice();
        String preferredAddress = preferred == null ? null : normalizeAddress(preferred.getAddress());
        deviceAdapter.setPairedAddress(preferredAddress);
        String previousBound = boundAddress;
        pendingAddress = null;
        pendingName = null;
        resetAttempt();
        attemptDeadline = 0;
        retryCount = 0;
        foundCount = 0;
        emptyNotified = false;
        // Events that are not fatal errors and arrive within the next second are dropped by
        // processConnectionEvent.
        ignoreUntil = System.currentTimeMillis() + IGNORE_DURATION_MS;
        deviceAdapter.clearSelection();
        // When already connected, a bound address from before the reset wins over the preferred
        // one.
        if (sdkManager.isConnected()) {
            if (previousBound != null) {
                preferredAddress = previousBound;
            }
            boundAddress = preferredAddress;
            if (preferredAddress != null) {
                deviceAdapter.setSelectedAddress(preferredAddress);
            }
        } else {
            boundAddress = null;
            // Reconnect to the remembered device unless an attempt was made since the last rescan.
            if (preferredAddress != null && !userInitiated) {
                pendingAddress = preferredAddress;
                pendingName = preferred.getName();
                attemptDeadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
                deviceAdapter.setConnectingAddress(pendingAddress);
            } else {
                clearBoundAddress();
            }
        }
        deviceAdapter.updateDevices(new ArrayList<HeartRateDevice>());
        // Shows 1 when a device is bound, otherwise 0 until the first scan result arrives.
        updateNearbyCount(boundAddress == null ? 0 : 1);
        statusText.setText(boundAddress != null ? R.string.heart_rate_device_connected
                : pendingAddress != null ? R.string.heart_rate_device_connecting
                : R.string.heart_rate_device_searching);
        hintText.setText(R.string.heart_rate_device_search_hint);
        sdkManager.stopBleScan();
        if (pendingAddress != null) {
            // Setting userInitiated here means a later resumeSession, for instance after this
            // reconnect fails, runs a plain search instead of reconnecting again.
            userInitiated = true;
            long id = beginAttempt(pendingAddress);
            // A rejected request aborts the attempt, clears the pending fields and falls back to a
            // normal scan.
            if (!sdkManager.requestConnect(pendingAddress)) {
                abortAttempt(id, false);
                pendingAddress = null;
                pendingName = null;
                attemptDeadline = 0;
                deviceAdapter.setConnectingAddress(null);
                statusText.setText(R.string.heart_rate_device_searching);
                if (!ensureLocationReady(true)) {
                    return;
                }
                updateDeviceList(sdkManager.getBleDevices());
                scheduleScanRetry();
            } else {
                markAttemptLinked(id);
                // Pushing an empty list runs checkConnectionTimeout and shows the preferred device
                // row without starting a scan.
                updateDeviceList(new ArrayList<HeartRateDevice>());
            }
        } else {
            sdkManager.stopBleScan();
            // ensureLocationReady starts the BLE scan; on failure it has already shown the
            // location error, so polling and timers are not started.
            if (!ensureLocationReady(true)) {
                return;
            }
            updateDeviceList(sdkManager.getBleDevices());
        }
        enableScanPolling();
        scheduleScanTimeout();
        // Retries only run while nothing is being connected; an auto-reconnect relies on the
        // connect deadline instead.
        if (pendingAddress == null) {
            scheduleScanRetry();
        } else {
            cancelScanRetry();
        }
    }

    /** Drops the current link and searches again after a failed connection. */
    private void resumeAfterEnable() {
        // Reached after a recoverable SDK error or a connect timeout: it disconnects and restarts
        // the search, keeping the focused row. userInitiated is already set by then, so the
        // restart does not reconnect to the preferred device.
        if (sdkManager == null || qrMode || bluetoothDisabled || locationBlocked
                || !isBluetoothEnabled()) {
            return;
        }
        ignoreUntil = System.currentTimeMillis() + IGNORE_DURATION_MS;
        sdkManager.disconnectBle();
        restartScan(true);
    }

    /** Searches again after the bound device dropped its connection. */
    private void restartAfterBoundLost() {
        // Unlike resumeSession it leaves polling running and keeps the preferred row in the list
        // while scanning again.
        clearBoundAddress();
        deviceAdapter.clearSelection();
        foundCount = 0;
        retryCount = 0;
        emptyNotified = false;
        ignoreUntil = System.currentTimeMillis() + IGNORE_DURATION_MS;
        updateNearbyCount(0);
        deviceAdapter.updateDevices(prependBoundDevice(new ArrayList<HeartRateDevice>()));
        if (statusText != null) {
            statusText.setText(R.string.heart_rate_device_searching);
        }
        sdkManager.stopBleScan();
        // Without location access the error is shown and no retry or timeout is scheduled.
        if (!ensureLocationReady(false)) {
            return;
        }
        scheduleScanRetry();
        scheduleScanTimeout();
    }

    /** Shows the Bluetooth-off state and asks the host to turn Bluetooth on; the action resumes afterwards. */
    private void deferUntilBluetooth(
            @NonNull PendingBleAction action,
            @Nullable HeartRateDevice device
    ) {
        // showBluetoothDisabled resets pendingAction on its first transition, so the action is
        // stored after it to survive that reset.
        showBluetoothDisabled();
        pendingAction = action;
        pendingDevice = device;
        // Without a host requester the dialog goes straight to the QR guide for Bluetooth off.
        if (bluetoothRequester != null) {
            bluetoothRequester.onBluetoothRequest(this);
        } else {
            showBindGuide(false, R.string.heart_rate_bind_guide_bluetooth_disabled);
        }
    }

    /**
     * Switches to QR mode for good: qrMode is only cleared by onShow, so the BLE entry points
     * return from here on. All timers, the receiver and the focus and scroll listeners are
     * released, the scan stops, and the link is dropped unless it is connected with Bluetooth on.
     */
    private void showBindGuide(boolean markGuideDismissed, int guideRes) {
        if (destroyed || rootView == null || bleContent == null || qrContent == null) {
            return;
        }
        qrMode = true;
        bluetoothDisabled = false;
        // Only the timeout path passes true; the static flag makes later dialogs open in QR mode.
        if (markGuideDismissed) {
            bleGuideDismissed = true;
        }
        pendingAction = PendingBleAction.NONE;
        pendingDevice = null;
        resetAttempt();
        cancelPendingInit();
        cancelScanTimeout();
        cancelScanRetry();
        cancelScanPolling();
        unregisterStateReceiver();
        removeFocusListener();
        resetScrollListener();
        if (sdkManager != null) {
            sdkManager.stopBleScan();
            if (!sdkManager.isConnected() || !isBluetoothEnabled()) {
                sdkManager.disconnectBle();
            }
        }
        bleContent.setVisibility(View.GONE);
        qrContent.setVisibility(View.VISIBLE);
        if (featureSwitch != null) {
            featureSwitch.setNextFocusDownId(R.id.tv_heart_rate_bind_retry);
        }
        TextView guideText = qrContent.findViewById(R.id.tv_heart_rate_bind_guide);
        if (guideText != null) {
            guideText.setText(guideRes);
        }
        // The QR holder is built once per dialog and reused; onShow releases it.
        if (bindGuide == null) {
            bindGuide = new HeartRateBindQrHolder(qrContent);
        }
        bindGuide.loadQrCode();
        View retryButton = qrContent.findViewById(R.id.tv_heart_rate_bind_retry);
        focusViewLater(retryButton != null ? retryButton : featureSwitch);
    }

    public void showDefaultBindGuide() {
        if (!destroyed && !qrMode && rootView != null) {
            showBindGuide(false, R.string.heart_rate_bind_guide);
        }
    }

    public void setLocationRequester(@Nullable LocationRequestListener locationRequester) {
        this.locationRequester = locationRequester;
    }

    /**
     * Called by the host after a location request; if access is still missing the reason is shown
     * again and no new request is made.
     */
    public void retryAfterLocation() {
        if (destroyed || qrMode) {
            return;
        }
        if (rootView == null) {
            return;
        }
        int reason = locationBlockReason(rootView.getContext());
        if (reason != 0) {
            showLocationError(reason);
            return;
        }
        locationBlocked = false;
        startSearchFlow();
    }

    /** Called by the host once its Bluetooth request has finished. */
    /** The name the settings screen calls onBluetoothRequestResult by. */
    public void onBluetoothResult(boolean enabled) {
        onBluetoothRequestResult(enabled);
    }

    /**
     * Consumes the deferred action exactly once. Refusal, or Bluetooth still off, drops to the QR
     * guide; a success with a SEARCH action restarts the scan, and a CONNECT action with its
     * stored device connects it.
     */
    public void onBluetoothRequestResult(boolean enabled) {
        if (destroyed || qrMode) {
            return;
        }
        PendingBleAction action = pendingAction;
        HeartRateDevice device = pendingDevice;
        pendingAction = PendingBleAction.NONE;
        pendingDevice = null;
        if (enabled && isBluetoothEnabled()) {
            bluetoothDisabled = false;
            if (rootView != null) {
                ensureSdkManager(rootView.getContext());
            }
            if (action == PendingBleAction.CONNECT && device != null) {
                connectDevice(device);
            } else if (action == PendingBleAction.SEARCH) {
                startScan();
            }
            return;
        }
        showBindGuide(false, R.string.heart_rate_bind_guide_bluetooth_disabled);
    }

    /**
     * Stops scanning and timers but keeps polling while a device is bound, so pollTask can still
     * notice that device dropping.
     */
    private void showLocationError(int messageRes) {
        locationBlocked = true;
        cancelPendingInit();
        cancelScanTimeout();
        cancelScanRetry();
        cancelScanPolling();
        if (sdkManager != null) {
            sdkManager.stopBleScan();
        }
        // Only fills an empty list, so devices already shown stay visible beside the error.
        if (deviceAdapter != null && deviceAdapter.getCount() == 0) {
            deviceAdapter.updateDevices(prependBoundDevice(new ArrayList<HeartRateDevice>()));
        }
        if (statusText != null) {
            statusText.setText(boundAddress != null
                    ? R.string.heart_rate_device_connected : messageRes);
        }
        if (hintText != null) {
            hintText.setText(R.string.heart_rate_location_retry_hint);
        }
        if (boundAddress != null) {
            enableScanPolling();
        }
    }

    /**
     * Tears the dialog down: destroyed is set first so posted UI work (runIfAlive,
     * requestFocusIfShown, postToUi) and timers that check it do nothing. The manager listener and
     * QR holder are released and the view and state fields cleared; the static bleGuideDismissed
     * is kept.
     */
    @Override
    public void onShow() {
        destroyed = true;
        locationRequester = null;
        cancelPendingInit();
        cancelScanTimeout();
        unregisterStateReceiver();
        removeFocusListener();
        resetScrollListener();
        if (bindGuide != null) {
            bindGuide.release();
            bindGuide = null;
        }
        if (sdkManager != null) {
            sdkManager.stopBleScan();
            sdkManager.removeListener(sdkListener);
        }
        cancelScanPolling();
        cancelScanRetry();
        rootView = null;
        bleContent = null;
        qrContent = null;
        featureSwitch = null;
        statusText = null;
        hintText = null;
        nearbyCountText = null;
        rescanButton = null;
        deviceList = null;
        deviceAdapter = null;
        sdkManager = null;
        pendingAddress = null;
        pendingName = null;
        resetAttempt();
        attemptDeadline = 0;
        boundAddress = null;
        foundCount = 0;
        userInitiated = false;
        qrMode = false;
        bluetoothDisabled = false;
        scanTimeoutPending = false;
        pendingAction = PendingBleAction.NONE;
        pendingDevice = null;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Keys other than Back are passed on; every Back event is consumed.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // Only the first ACTION_DOWN of a press, or a null event, dismisses, so key repeats and
        // ACTION_UP do not fire twice.
        if (event == null
                || (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)) {
            if (dismissCallback != null) {
                dismissCallback.run();
            } else if (dialog != null) {
                dialog.dismiss();
            }
        }
        return true;
    }

    private void bindViews(@NonNull Context context) {
        statusText = rootView.findViewById(R.id.tv_search_status);
        hintText = rootView.findViewById(R.id.tv_search_hint);
        nearbyCountText = rootView.findViewById(R.id.tv_nearby_count);
        rescanButton = rootView.findViewById(R.id.tv_rescan);
        deviceList = rootView.findViewById(R.id.lv_devices);
        // Lets D-pad focus enter the row views; both the adapter's click listener and the list
        // item click lead to onDeviceSelected.
        deviceList.setItemsCanFocus(true);
        deviceList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        deviceAdapter = new HeartRateDeviceAdapter(context, new ArrayList<HeartRateDevice>());
        deviceAdapter.setOnDeviceClickListener(this::onDeviceSelected);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(this::onDeviceItemClick);
        attachFocusListener();

        // Clearing userInitiated lets resumeSession auto-reconnect to the preferred device again;
        // cancelling the timeout means a fresh full timeout is scheduled.
        rescanButton.setOnClickListener(v -> {
            userInitiated = false;
            cancelScanTimeout();
            startSearchFlow();
        });
        updateNearbyCount(0);
        statusText.setText(R.string.heart_rate_device_searching);
        hintText.setText(R.string.heart_rate_device_search_hint);
    }

    /**
     * The listener is detached while the stored state is applied so the initial setChecked does
     * not write or track anything.
     */
    private void bindFeatureSwitch(@Nullable SwitchCompat switchView) {
        if (switchView == null) {
            return;
        }
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(isFeatureEnabled());
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // While logged out, switching on is undone; the reverted setChecked(false) re-enters
            // this listener and returns here too.
            if (!UserInfoManager.getInstance().isLoggedIn()) {
                if (isChecked) {
                    buttonView.setChecked(false);
                }
                return;
            }
            PreferenceStore.getInstance().putString(
                    Preference.HEART_RATE_FEATURE_ENABLED,
                    String.valueOf(isChecked));
            // The preference is read back with the opposite value as default, so the toggle is
            // tracked only when the stored value actually equals the new state.
            if (Boolean.parseBoolean(PreferenceStore.getInstance().getString(
                    Preference.HEART_RATE_FEATURE_ENABLED,
                    String.valueOf(!isChecked))) == isChecked) {
                HeartRateTracker.trackSwitchToggle(isChecked);
            }
        });
    }

    private void focusViewLater(@Nullable View target) {
        if (target == null) {
            return;
        }
        // Posting delays the request until the view has been laid out; requestFocusIfShown then
        // skips hidden views and a destroyed dialog.
        target.post(() -> requestFocusIfShown(target));
    }

    private void requestFocusIfShown(@NonNull View target) {
        if (destroyed || !target.isShown()) {
            return;
        }
        target.requestFocus();
    }

    private boolean isFeatureEnabled() {
        // Enabled only for a logged-in user whose stored string parses as true; a missing value
        // defaults to false.
        return UserInfoManager.getInstance().isLoggedIn()
                && Boolean.parseBoolean(PreferenceStore.getInstance().getString(
                Preference.HEART_RATE_FEATURE_ENABLED, "false"));
    }

    private void runIfAlive(@NonNull Runnable task) {
        if (!destroyed) {
            task.run();
        }
    }

    /**
     * Drops the task if the dialog is gone now, and runIfAlive checks again when the post finally
     * runs.
     */
    private void postToUi(@NonNull Runnable task) {
        View root = rootView;
        if (destroyed || root == null) {
            return;
        }
        root.post(() -> runIfAlive(task));
    }

    private void dispatchSdkState(@NonNull HeartRateSdkState state) {
        // State changes are ignored while Bluetooth is off, location is blocked or the QR guide is
        // showing.
        if (bluetoothDisabled || locationBlocked || qrMode
                || statusText == null || deviceAdapter == null) {
            return;
        }
        AdapterSnapshot snapshot = snapshotAdapter();
        try {
            applySdkState(state);
        } finally {
            restoreSnapshot(snapshot);
        }
    }

    /**
     * Scanning and connecting states only update the status text when nothing is bound and the
     * empty message is not up. LINKED hands off to checkConnectionTimeout, which may promote the
     * pending device.
     */
    private void applySdkState(@NonNull HeartRateSdkState state) {
        switch (state) {
            case SCANNING:
                if (boundAddress == null && !emptyNotified) {
                    statusText.setText(R.string.heart_rate_device_searching);
                }
                return;
            case CONNECTING:
            case RECONNECTING:
                if (boundAddress == null && !emptyNotified) {
                    statusText.setText(R.string.heart_rate_device_connecting);
                }
                return;
            case LINKED:
                checkConnectionTimeout();
                return;
            case FAILED:
            case LOST:
                // FAILED or LOST are deferred to checkConnectionTimeout while a device is bound or
                // the attempt is still within its deadline; otherwise the attempt is closed and
                // the selection cleared.
                if (boundAddress != null
                        || (pendingAddress != null
                        && System.currentTimeMillis() < attemptDeadline)) {
                    checkConnectionTimeout();
                    return;
                }
                abortCurrentAttempt(false);
                pendingAddress = null;
                pendingName = null;
                attemptDeadline = 0;
                clearBoundAddress();
                deviceAdapter.clearSelection();
                return;
            default:
        }
    }

    private void dispatchConnectionEvent(@NonNull HeartRateError error) {
        if (bluetoothDisabled || locationBlocked || qrMode
                || statusText == null || deviceAdapter == null) {
            return;
        }
        AdapterSnapshot snapshot = snapshotAdapter();
        try {
            processConnectionEvent(error);
        } finally {
            restoreSnapshot(snapshot);
        }
    }

    /**
     * Fatal errors during an active attempt go through the early-error filter, then
     * handleSdkError. Other events are dropped inside the ignore window or once scanning found
     * devices; otherwise the status shows either the error text or the bound device as connected.
     */
    private void processConnectionEvent(@NonNull HeartRateError error) {
        if (qrMode) {
            return;
        }
        long now = System.currentTimeMillis();
        if (isFatalError(error)) {
            if (handleEarlyError(error, now)) {
                return;
            }
            handleSdkError(error);
            return;
        }
        if (now < ignoreUntil) {
            return;
        }
        if (foundCount > 0) {
            return;
        }
        // Example: boundAddress set but the SDK reports no connection, so the bound state is
        // cleared and the error text is shown instead of connected.
        if (boundAddress == null || sdkManager == null || !sdkManager.isConnected()) {
            abortCurrentAttempt(false);
            pendingAddress = null;
            pendingName = null;
            attemptDeadline = 0;
            clearBoundAddress();
            deviceAdapter.setConnectingAddress(null);
            statusText.setText(errorStringRes(error));
        } else {
            deviceAdapter.setSelectedAddress(boundAddress);
            statusText.setText(R.string.heart_rate_device_connected);
        }
    }

    private boolean isRecoverableError(@Nullable HeartRateError error) {
        // A missing code counts as recoverable; Bluetooth and permission codes do not, so
        // handleSdkError then only shows the error text without restarting.
        HeartRateErrorCode code = error == null ? null : error.getCode();
        if (code == null) {
            return true;
        }
        switch (code) {
            case CONNECT_TIMEOUT:
            case CONNECT_FAILED:
            case SERVICE_NOT_FOUND:
            case CHARACTERISTIC_NOT_FOUND:
            case DESCRIPTOR_NOT_FOUND:
            case NOTIFICATION_ENABLE_FAILED:
                return true;
            case BLUETOOTH_DISABLED:
            case BLUETOOTH_UNAVAILABLE:
            case PERMISSION_DENIED:
            default:
                return false;
        }
    }

    private void enableScanPolling() {
        scanEnabled = true;
        schedulePoll();
    }

    private void cancelScanPolling() {
        scanEnabled = false;
        mainHandler.removeCallbacks(pollTask);
    }

    /**
     * Removing first keeps at most one poll queued. With location blocked, polling continues only
     * while a device is bound.
     */
    private void schedulePoll() {
        mainHandler.removeCallbacks(pollTask);
        if (destroyed || qrMode || bluetoothDisabled || !scanEnabled
                || sdkManager == null || (locationBlocked && boundAddress == null)) {
            return;
        }
        mainHandler.postDelayed(pollTask, POLL_INTERVAL_MS);
    }

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (destroyed || qrMode || bluetoothDisabled || !scanEnabled || sdkManager == null) {
                return;
            }
            // While location is blocked the poll only checks the bound connection, so a drop still
            // restarts the search.
            if (locationBlocked) {
                if (boundAddress != null) {
                    AdapterSnapshot snapshot = snapshotAdapter();
                    try {
                        checkConnectionTimeout();
                    } finally {
                        restoreSnapshot(snapshot);
                    }
                }
                schedulePoll();
                return;
            }
            View root = rootView;
            // With nothing bound or connecting, location access is re-checked on every poll;
            // losing it stops polling through showLocationError.
            if (boundAddress == null && pendingAddress == null && root != null) {
                int reason = locationBlockReason(root.getContext());
                if (reason != 0) {
                    showLocationError(reason);
                    return;
                }
            }
            updateDeviceList(sdkManager.getBleDevices());
            schedulePoll();
        }
    };

    /**
     * Each callback is reposted onto the root view's queue and dropped once the dialog is
     * destroyed; onEvent heart-rate values are not used here.
     */
    private final HeartRateSdkListener sdkListener = new HeartRateSdkListener() {
        @Override
        public void onDeviceFound(@NonNull HeartRateError error) {
            postToUi(() -> dispatchConnectionEvent(error));
        }

        @Override
        public void onSamples(@NonNull List<HeartRateDevice> devices) {
            postToUi(() -> updateDeviceList(devices));
        }

        @Override
        public void onSdkStateChanged(@NonNull HeartRateSdkState state) {
            postToUi(() -> dispatchSdkState(state));
        }

        @Override
        public void onEvent(int heartRate, HeartRateStats stats) {
        }
    };

    /**
     * Reads the GATT state of pendingAddress, so it is false whenever no attempt is pending.
     */
    private boolean isGattConnected() {
        Integer state = currentGattState();
        return state != null && state == BluetoothProfile.STATE_CONNECTED;
    }

    private boolean isFatalError(@Nullable HeartRateError error) {
        // Only errors arriving while an attempt is open for a pending address count as fatal;
        // errors at other times fall to the non-fatal branch of processConnectionEvent.
        if (!attemptActive || pendingAddress == null || error == null) {
            return false;
        }
        HeartRateErrorCode code = error.getCode();
        if (code == null) {
            return false;
        }
        switch (code) {
            case BLUETOOTH_UNAVAILABLE:
            case BLUETOOTH_DISABLED:
            case PERMISSION_DENIED:
            case CONNECT_TIMEOUT:
            case CONNECT_FAILED:
            case SERVICE_NOT_FOUND:
            case CHARACTERISTIC_NOT_FOUND:
            case DESCRIPTOR_NOT_FOUND:
            case NOTIFICATION_ENABLE_FAILED:
                return true;
            default:
                return false;
        }
    }

    /** Starts a BLE scan when location access allows it; otherwise shows why and may ask the host for it. */
    private boolean ensureLocationReady(boolean requestPermission) {
        // Returns true only after starting a new BLE scan; on false the caller stops, because the
        // location error is already shown or the dialog cannot scan.
        if (destroyed || qrMode || rootView == null || sdkManager == null) {
            return false;
        }
        int reason = locationBlockReason(rootView.getContext());
        if (reason != 0) {
            showLocationError(reason);
            // With requestPermission set and a host requester present, the host is asked for
            // location; it answers through retryAfterLocation.
            if (requestPermission && locationRequester != null) {
                locationRequester.onLocationRequest(this);
            }
            return false;
        }
        locationBlocked = false;
        sdkManager.startBleScan(BLE_SCAN_DURATION_MS);
        return true;
    }

    private long beginAttempt(@Nullable String address) {
        // extendDeadline runs first, while the previous attempt's flags are still set, so a linked
        // earlier attempt can raise lingerUntil.
        extendDeadline();
        HeartRateError lastError = sdkManager == null ? null : sdkManager.getLastError();
        attemptId++;
        attemptActive = true;
        attemptLinked = false;
        attemptAddress = normalizeAddress(address);
        // Example: connectDevice sets attemptDeadline to t+10000 before calling here; if the
        // previous attempt was still linked, lingerUntil becomes t+10000 and the grace window
        // spans the whole attempt instead of t+250.
        errorGraceUntil = Math.max(lingerUntil, System.currentTimeMillis() + CONNECT_LINGER_MS);
        // The SDK's last error before the attempt is remembered so that same error resurfacing
        // later is not taken as this attempt's failure.
        attemptErrorCode = lastError == null ? null : lastError.getCode();
        attemptErrorMessage = lastError == null ? null : lastError.getMessage();
        return attemptId;
    }

    private boolean isAttemptAddress() {
        String normalized = normalizeAddress(pendingAddress);
        return attemptAddress != null && attemptAddress.equals(normalized);
    }

    /**
     * A late link confirmation for an attempt that was already reset or replaced is ignored
     * through the id check.
     */
    private void markAttemptLinked(long id) {
        if (attemptActive && attemptId == id) {
            attemptLinked = true;
        }
    }

    private void extendDeadline() {
        // Only an open, linked attempt extends lingerUntil; the deadline falls back to now plus
        // CONNECT_TIMEOUT_MS when none is set.
        if (!attemptActive || !attemptLinked) {
            return;
        }
        long deadline = attemptDeadline > 0
                ? attemptDeadline
                : System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
        lingerUntil = Math.max(lingerUntil, deadline);
    }

    private boolean isPendingDeviceEvent(@Nullable HeartRateError error) {
        // An error is treated as left over only when code and message both match the recorded one
        // and the link still looks alive: the SDK is connecting, the target's GATT state is not
        // disconnected, or, with no GATT state, the SDK state is not IDLE, FAILED or LOST.
        if (error == null || error.getCode() != attemptErrorCode) {
            return false;
        }
        String message = error.getMessage();
        boolean sameMessage = attemptErrorMessage == null
                ? message == null
                : attemptErrorMessage.equals(message);
        if (!sameMessage || sdkManager == null) {
            return sameMessage;
        }
        if (sdkManager.isConnecting()) {
            return true;
        }
        Integer gattState = currentGattState();
        if (gattState != null) {
            return gattState != BluetoothProfile.STATE_DISCONNECTED;
        }
        HeartRateSdkState sdkState = sdkManager.getSdkState();
        return sdkState != HeartRateSdkState.IDLE
                && sdkState != HeartRateSdkState.FAILED
                && sdkState != HeartRateSdkState.LOST;
    }

    /** Errors reported right after an attempt starts, or left over from before it, are not treated as failures. */
    private boolean handleEarlyError(@Nullable HeartRateError error, long now) {
        // Inside the grace window the error is recorded, so the same error seen again later is
        // matched by isPendingDeviceEvent.
        if (now < errorGraceUntil) {
            recordError(error);
            return true;
        }
        return isPendingDeviceEvent(error);
    }

    /**
     * Closes any attempt without a tracking event; bumping attemptId makes later aborts or link
     * confirmations carrying an older id no-ops.
     */
    private void resetAttempt() {
        extendDeadline();
        attemptActive = false;
        attemptLinked = false;
        attemptAddress = null;
        errorGraceUntil = 0;
        attemptErrorCode = null;
        attemptErrorMessage = null;
        attemptId++;
    }

    private void abortCurrentAttempt(boolean connected) {
        abortAttempt(attemptId, connected);
    }

    private void abortAttempt(long id, boolean connected) {
        // Acts only on the current attempt while pendingAddress still matches it, so callers abort
        // before clearing pendingAddress. Each successful abort reports one connected or
        // not-connected event.
        if (!attemptActive) {
            return;
        }
        if (attemptId != id || !isAttemptAddress()) {
            return;
        }
        extendDeadline();
        attemptActive = false;
        attemptLinked = false;
        attemptAddress = null;
        errorGraceUntil = 0;
        attemptErrorCode = null;
        attemptErrorMessage = null;
        HeartRateTracker.trackConnected(connected);
    }

    private void recordError(@Nullable HeartRateError error) {
        attemptErrorCode = error == null ? null : error.getCode();
        attemptErrorMessage = error == null ? null : error.getMessage();
    }

    private void logConnectionFailure(@NonNull String reason, @Nullable HeartRateError error) {
        HeartRateErrorCode code = error == null ? null : error.getCode();
        String message = error == null ? null : error.getMessage();
        HeartRateSdkState sdkState = sdkManager == null ? null : sdkManager.getSdkState();
        boolean bleConnected = sdkManager != null && sdkManager.isConnected();
        boolean bleConnecting = sdkManager != null && sdkManager.isConnecting();
        Integer gattState = currentGattState();
        // -1 means no view was available; otherwise 0 or the message resource from
        // locationBlockReason.
        int scanPrerequisiteHint = rootView == null ? -1 : locationBlockReason(rootView.getContext());
        Log.w("HeartRateChoose",
                "event=heart_rate_connection_failed reason=" + reason
                        + " generation=" + attemptId
                        + " sdkState=" + sdkState
                        + " bleConnected=" + bleConnected
                        + " bleConnecting=" + bleConnecting
                        + " targetGattState=" + gattState
                        + " scanPrerequisiteHint=" + scanPrerequisiteHint
                        + " error=" + code
                        + " message=" + message);
    }

    /**
     * Lets the host drop a deferred search or connect without resuming it.
     */
    public void clearPendingAction() {
        pendingAction = PendingBleAction.NONE;
        pendingDevice = null;
    }

    /** Every error currently maps to the same message. */
    private int errorStringRes(@Nullable HeartRateError error) {
        return R.string.heart_rate_device_no_device;
    }

    private void onScanTimeout() {
        if (destroyed || qrMode || bluetoothDisabled || locationBlocked
                || rootView == null || bleContent == null || qrContent == null) {
            return;
        }
        // A pending attempt that is past its deadline is closed first, so the checks below see no
        // attempt in progress.
        if (pendingAddress != null && attemptDeadline > 0
                && System.currentTimeMillis() >= attemptDeadline) {
            abortCurrentAttempt(false);
            pendingAddress = null;
            pendingName = null;
            attemptDeadline = 0;
            if (deviceAdapter != null) {
                deviceAdapter.setConnectingAddress(null);
            }
        }
        // With nothing bound or connecting, missing location access is shown instead of the QR
        // guide.
        int reason = locationBlockReason(rootView.getContext());
        if (reason != 0 && boundAddress == null && pendingAddress == null) {
            showLocationError(reason);
            return;
        }
        if (foundCount > 0 || pendingAddress != null || boundAddress != null) {
            return;
        }
        // Nothing was found, nothing is connecting and nothing is bound: the dialog switches to QR
        // and marks the guide so later dialogs open in QR mode.
        showBindGuide(true, R.string.heart_rate_bind_guide);
    }

    private void cancelScanTimeout() {
        scanTimeoutPending = false;
        mainHandler.removeCallbacks(scanTimeoutTask);
    }

    private void cancelPendingInit() {
        if (pendingInit != null && rootView != null) {
            rootView.removeCallbacks(pendingInit);
        }
        pendingInit = null;
    }

    private void scheduleScanTimeout() {
        // Skipped when a timeout is already queued, so repeated restarts do not push the deadline
        // back.
        if (destroyed || qrMode || bluetoothDisabled || locationBlocked
                || sdkManager == null) {
            return;
        }
        if (scanTimeoutPending) {
            return;
        }
        scanTimeoutPending = true;
        mainHandler.postDelayed(scanTimeoutTask, SCAN_TIMEOUT_MS);
    }

    private void scheduleScanRetry() {
        // Retries are not queued while Bluetooth is off, location is blocked or the QR guide
        // shows.
        if (bluetoothDisabled || locationBlocked || qrMode) {
            return;
        }
        mainHandler.removeCallbacks(scanRetryTask);
        mainHandler.postDelayed(scanRetryTask, SCAN_RETRY_DELAY_MS);
    }

    private void cancelScanRetry() {
        mainHandler.removeCallbacks(scanRetryTask);
    }

    private void onDeviceItemClick(
            AdapterView<?> parent,
            View view,
            int position,
            long id
    ) {
        onDeviceSelected((HeartRateDevice) deviceAdapter.getItem(position));
    }

    /**
     * Selecting the device already being connected, or the bound one, does nothing; with Bluetooth
     * off the selection is kept in pendingDevice and connected after the host turns Bluetooth on.
     */
    private void onDeviceSelected(@Nullable HeartRateDevice device) {
        if (deviceAdapter == null || device == null) {
            return;
        }
        if (!isBluetoothEnabled()) {
            deferUntilBluetooth(PendingBleAction.CONNECT, device);
            return;
        }
        if (sdkManager == null && rootView != null) {
            ensureSdkManager(rootView.getContext());
        }
        if (sdkManager == null) {
            return;
        }
        String selectedAddress = normalizeAddress(device.getAddress());
        if (selectedAddress != null && selectedAddress.equals(normalizeAddress(pendingAddress))) {
            return;
        }
        if (device.getAddress() != null && device.getAddress().equalsIgnoreCase(boundAddress)) {
            return;
        }
        // The connect is wrapped in a snapshot so the focused row stays in view if the list
        // contents change.
        AdapterSnapshot snapshot = snapshotAdapter();
        try {
            connectDevice(device);
        } finally {
            restoreSnapshot(snapshot);
        }
    }

    /**
     * Order matters: pendingAddress and the deadline are set before beginAttempt, which reads
     * both. If the SDK rejects the request, the failure is logged, the attempt aborted and a full
     * search restarted with the focused row kept.
     */
    private void connectDevice(@NonNull HeartRateDevice device) {
        if (!isBluetoothEnabled()) {
            showBindGuide(false, R.string.heart_rate_bind_guide_bluetooth_disabled);
            return;
        }
        bluetoothDisabled = false;
        locationBlocked = false;
        cancelScanTimeout();
        pendingAddress = device.getAddress();
        pendingName = device.getName();
        attemptDeadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
        long id = beginAttempt(pendingAddress);
        userInitiated = true;
        clearBoundAddress();
        deviceAdapter.clearSelection();
        deviceAdapter.setConnectingAddress(pendingAddress);
        statusText.setText(R.string.heart_rate_device_connecting);
        sdkManager.stopBleScan();
        // Retries stop because the connect deadline now governs the flow; the scan timeout was
        // cancelled above for the same reason.
        cancelScanRetry();

        if (!sdkManager.connectByAddress(device.getAddress())) {
            logConnectionFailure("request_rejected", sdkManager.getLastError());
            abortAttempt(id, false);
            pendingAddress = null;
            deviceAdapter.setConnectingAddress(null);
            attemptDeadline = 0;
            restartScan(true);
            return;
        }
        // Only a request accepted by the SDK marks the attempt linked, which lets extendDeadline
        // carry its deadline into the next attempt's grace window.
        markAttemptLinked(id);
        enableScanPolling();
    }

    /**
     * Puts the SDK's preferred device first in the list, using the scanned copy when present.
     * Example: scan [A, B, P] with P preferred gives [P, A, B] and no last-connected mark; scan
     * [A] gives [stored P, A] with P marked last connected. Without a preferred device the input
     * list is returned as is.
     */
    @Nullable
    private List<HeartRateDevice> prependBoundDevice(@Nullable List<HeartRateDevice> devices) {
        HeartRateDevice bound = sdkManager == null
                ? null
                : sdkManager.getPreferredDevice();
        String boundAddr = bound == null ? null : normalizeAddress(bound.getAddress());
        deviceAdapter.setPairedAddress(boundAddr);
        if (boundAddr == null) {
            deviceAdapter.setLastConnectedAddress(null);
            return devices;
        }
        ArrayList<HeartRateDevice> result = new ArrayList<>();
        HeartRateDevice scanned = null;
        if (devices != null) {
            for (HeartRateDevice device : devices) {
                String address = normalizeAddress(device.getAddress());
                if (boundAddr.equals(address)) {
                    scanned = device;
                } else {
                    result.add(device);
                }
            }
        }
        deviceAdapter.setLastConnectedAddress(scanned == null ? boundAddr : null);
        result.add(0, scanned != null ? scanned : bound);
        return result;
    }

    /**
     * Closes the attempt, clears bound state and shows the error text; recoverable codes then
     * disconnect and search again through resumeAfterEnable.
     */
    private void handleSdkError(@NonNull HeartRateError error) {
        logConnectionFailure("sdk_error", error);
        abortCurrentAttempt(false);
        pendingAddress = null;
        pendingName = null;
        attemptDeadline = 0;
        clearBoundAddress();
        deviceAdapter.setConnectingAddress(null);
        statusText.setText(errorStringRes(error));
        if (isRecoverableError(error)) {
            resumeAfterEnable();
        }
    }

    /**
     * Returns true when it restarted or failed the flow, so callers stop their own update. Checks
     * run in order: a bound device that dropped, no pending attempt, a fatal SDK error past its
     * grace, a link that is up on both the SDK and GATT, then the deadline.
     */
    private boolean checkConnectionTimeout() {
        if (sdkManager == null || deviceAdapter == null) {
            return false;
        }
        boolean connected = sdkManager.isConnected();
        if (boundAddress != null) {
            if (connected) {
                return false;
            }
            restartAfterBoundLost();
            return true;
        }
        if (pendingAddress == null) {
            resetAttempt();
            return false;
        }

        HeartRateError lastError = sdkManager.getLastError();
        long now = System.currentTimeMillis();
        // The SDK's last error is re-checked here so a failure is noticed even when its callback
        // was filtered earlier.
        if (!connected && isFatalError(lastError) && !handleEarlyError(lastError, now)) {
            handleSdkError(lastError);
            return true;
        }
        // Both the SDK flag and the GATT state must report connected before the device is shown as
        // bound.
        if (connected && isGattConnected()) {
            promotePendingToBound();
            return false;
        }
        long deadline = attemptDeadline;
        // Example: started at t with deadline t+10000; a poll at t+10500 still not connected logs
        // page_timeout, shows no-device and starts a fresh search.
        if (deadline > 0 && now >= deadline) {
            logConnectionFailure("page_timeout", lastError);
            abortCurrentAttempt(false);
            pendingAddress = null;
            pendingName = null;
            attemptDeadline = 0;
            deviceAdapter.setConnectingAddress(null);
            statusText.setText(R.string.heart_rate_device_no_device);
            resumeAfterEnable();
            return true;
        }
        return false;
    }

    /**
     * Reports the attempt as connected, moves pendingAddress to boundAddress and cancels the scan
     * timeout so the dialog stays on the list.
     */
    private void promotePendingToBound() {
        if (deviceAdapter == null || pendingAddress == null) {
            return;
        }
        cancelScanTimeout();
        abortCurrentAttempt(true);
        boundAddress = pendingAddress;
        pendingAddress = null;
        pendingName = null;
        attemptDeadline = 0;
        deviceAdapter.setSelectedAddress(boundAddress);
        if (statusText != null) {
            statusText.setText(R.string.heart_rate_device_connected);
        }
    }

    private void updateDeviceList(List<HeartRateDevice> devices) {
        // Scan results are ignored while the list view is not in its scanning state.
        if (deviceAdapter == null || qrMode || bluetoothDisabled || locationBlocked) {
            return;
        }
        AdapterSnapshot snapshot = snapshotAdapter();
        try {
            applyDeviceList(devices);
        } finally {
            restoreSnapshot(snapshot);
        }
    }

    /**
     * Keeps the first device per key, in input order: normalized address, else "ID:" plus id, else
     * "NAME:" plus name. Example: [a1 "x", A1 "y", null-address id "7"] gives [a1 "x", id "7"].
     * Nulls and devices with no usable key are dropped.
     */
    @NonNull
    private List<HeartRateDevice> dedupeDevices(@Nullable List<HeartRateDevice> devices) {
        LinkedHashMap<String, HeartRateDevice> byKey = new LinkedHashMap<>();
        if (devices == null) {
            return new ArrayList<>(byKey.values());
        }
        for (HeartRateDevice device : devices) {
            if (device == null) {
                continue;
            }
            String key = normalizeAddress(device.getAddress());
            if (key == null) {
                key = buildPrefixedKey("ID:", device.getId());
            }
            if (key == null) {
                key = buildPrefixedKey("NAME:", device.getName());
            }
            if (key != null && !byKey.containsKey(key)) {
                byKey.put(key, device);
            }
        }
        return new ArrayList<>(byKey.values());
    }

    private void applyDeviceList(@Nullable List<HeartRateDevice> devices) {
        List<HeartRateDevice> visibleDevices = dedupeDevices(devices);
        // foundCount is set before the connection check because processConnectionEvent and
        // onScanTimeout read it.
        foundCount = visibleDevices.size();
        if (checkConnectionTimeout()) {
            return;
        }
        List<HeartRateDevice> displayDevices = prependBoundDevice(visibleDevices);
        deviceAdapter.updateDevices(displayDevices);
        // Example: nothing bound, scan [A] with preferred P prepended shows two rows but counts 1;
        // once bound, every displayed row is counted.
        updateNearbyCount(deviceCountFor(displayDevices));
        // Any found device ends the empty-search handling, so no retry or QR switch happens while
        // devices are listed.
        if (!visibleDevices.isEmpty()) {
            emptyNotified = false;
            cancelScanRetry();
            cancelScanTimeout();
        }
        if (!visibleDevices.isEmpty() || statusText == null
                || boundAddress != null || pendingAddress != null) {
            return;
        }
        // Only an empty search with nothing bound or connecting reaches here; after the retries
        // run out, the no-device text is shown and held by emptyNotified.
        if (retryCount >= SCAN_RETRY_MAX) {
            emptyNotified = true;
            statusText.setText(R.string.heart_rate_device_no_device);
        } else if (!emptyNotified) {
            statusText.setText(R.string.heart_rate_device_searching);
        }
    }

    @Nullable
    private ScrollAnchor captureScrollAnchor() {
        ListView listView = deviceList;
        HeartRateDeviceAdapter adapter = deviceAdapter;
        // An anchor exists only when a row inside the list holds focus, and never while
        // refreshing.
        if (refreshing || listView == null || adapter == null || !listView.hasFocus()) {
            return null;
        }
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child == null || !child.hasFocus()) {
                continue;
            }
            int position = listView.getPositionForView(child);
            if (position < 0) {
                continue;
            }
            HeartRateDevice item = (HeartRateDevice) adapter.getItem(position);
            // Stores the row's normalized address, its adapter position and its pixel top so it
            // can be found again after the data changes.
            return item == null
                    ? null : new ScrollAnchor(normalizeAddress(item.getAddress()), position, child.getTop());
        }
        return null;
    }

    private void updateNearbyCount(int count) {
        if (nearbyCountText != null && rootView != null) {
            nearbyCountText.setText(
                    rootView.getContext().getString(R.string.heart_rate_device_nearby_count, count));
        }
    }

    private int deviceCountFor(@NonNull List<HeartRateDevice> devices) {
        // Without a bound device, a prepended preferred row is left out of the count.
        return boundAddress == null ? foundCount : devices.size();
    }

    @Nullable
    private String normalizeAddress(@Nullable String address) {
        if (address == null) {
            return null;
        }
        String value = address.trim();
        return value.isEmpty() ? null : value.toUpperCase(Locale.US);
    }

    private void clearBoundAddress() {
        boundAddress = null;
    }

    /**
     * Re-scrolls only when the same adapter's data version changed and no other scroll or reset
     * happened since the snapshot was taken.
     */
    private void restoreSnapshot(@Nullable AdapterSnapshot snapshot) {
        HeartRateDeviceAdapter adapter = deviceAdapter;
        if (snapshot == null || adapter == null || adapter != snapshot.adapter
                || scrollGeneration != snapshot.generation
                || adapter.getDataVersion() == snapshot.adapterVersion) {
            return;
        }
        scrollToAnchor(snapshot.anchor);
    }

    /**
     * Sets the selection at once, then waits for one global layout to give focus to the anchored
     * row. Every call bumps the generation, which cancels any earlier listener's focus step.
     */
    private void scrollToAnchor(@Nullable ScrollAnchor anchor) {
        scrollGeneration++;
        detachScrollListener(scrollLayoutListener, scrollObserver);
        scrollAnchor = anchor;
        ListView listView = deviceList;
        if (anchor == null || listView == null || deviceAdapter == null
                || deviceAdapter.getCount() == 0) {
            scrollAnchor = null;
            return;
        }
        int position = findAnchorPosition(anchor);
        if (position < 0) {
            scrollAnchor = null;
            return;
        }
        listView.setSelectionFromTop(position, anchor.offset);
        int generation = scrollGeneration;
        ViewTreeObserver observer = listView.getViewTreeObserver();
        if (!observer.isAlive()) {
            scrollAnchor = null;
            return;
        }
        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                detachScrollListener(this, observer);
                try {
                    // The listener removes itself first, then gives up if a newer scroll started,
                    // the list was replaced, or focus moved outside the list.
                    if (destroyed || scrollGeneration != generation
                            || deviceList != listView || deviceAdapter == null
                            || deviceAdapter.getCount() == 0) {
                        return;
                    }
                    View focusedOwner = rootView == null ? null : rootView.findFocus();
                    if (focusedOwner != null && !listView.hasFocus()) {
                        return;
                    }
                    int targetPosition = findAnchorPosition(anchor);
                    if (targetPosition < 0) {
                        return;
                    }
                    // Converts the adapter position into a child index among the visible rows;
                    // getChildAt returns null when the row is off screen, and no focus change is
                    // made then.
                    int childIndex = targetPosition - listView.getFirstVisiblePosition();
                    View child = listView.getChildAt(childIndex);
                    if (child != null) {
                        child.requestFocus();
                    }
                } finally {
                    // The anchor is cleared only if no newer scroll replaced it meanwhile.
                    clearAnchorIfMatches(generation, anchor);
                }
            }
        };
        scrollListView = listView;
        scrollObserver = observer;
        scrollLayoutListener = listener;
        observer.addOnGlobalLayoutListener(listener);
    }

    private void clearAnchorIfMatches(int generation, @Nullable ScrollAnchor anchor) {
        if (scrollGeneration == generation && scrollAnchor == anchor) {
            scrollAnchor = null;
        }
    }

    /**
     * Looks up the row by address first; otherwise clamps the saved position. Example: position 5
     * with 3 rows gives 2; -1 means the list is empty.
     */
    private int findAnchorPosition(@NonNull ScrollAnchor anchor) {
        int count = deviceAdapter == null ? 0 : deviceAdapter.getCount();
        if (count == 0) {
            return -1;
        }
        if (anchor.address != null) {
            for (int i = 0; i < count; i++) {
                HeartRateDevice item = (HeartRateDevice) deviceAdapter.getItem(i);
                if (item != null && anchor.address.equals(
                        normalizeAddress(item.getAddress()))) {
                    return i;
                }
            }
        }
        return Math.min(Math.max(anchor.position, 0), count - 1);
    }

    /**
     * Puts the list into its Bluetooth-off state: closes any attempt, clears bound state and
     * timers, and shows only the preferred row. pendingAction is reset only on the first
     * transition, so an action stored by deferUntilBluetooth survives repeat calls.
     */
    private void showBluetoothDisabled() {
        if (destroyed || qrMode) {
            return;
        }
        boolean wasBluetoothDisabled = bluetoothDisabled;
        bluetoothDisabled = true;
        if (!wasBluetoothDisabled) {
            pendingAction = PendingBleAction.NONE;
            pendingDevice = null;
        }
        cancelPendingInit();
        cancelScanTimeout();
        cancelScanRetry();
        cancelScanPolling();
        resetScrollListener();
        abortCurrentAttempt(false);
        pendingAddress = null;
        pendingName = null;
        attemptDeadline = 0;
        clearBoundAddress();
        foundCount = 0;
        retryCount = 0;
        emptyNotified = true;
        boolean hadFocus = deviceList != null && deviceList.hasFocus();
        AdapterSnapshot snapshot = snapshotAdapter();
        if (sdkManager != null) {
            sdkManager.stopBleScan();
        }
        if (deviceAdapter != null) {
            deviceAdapter.clearSelection();
            deviceAdapter.updateDevices(prependBoundDevice(new ArrayList<HeartRateDevice>()));
        }
        restoreSnapshot(snapshot);
        // If the list had focus and is now empty, focus moves to the rescan button.
        if (hadFocus && deviceAdapter != null && deviceAdapter.getCount() == 0) {
            focusViewLater(rescanButton);
        }
        updateNearbyCount(0);
        if (statusText != null) {
            statusText.setText(R.string.heart_rate_bluetooth_disabled);
        }
        if (hintText != null) {
            hintText.setText(R.string.heart_rate_bluetooth_disabled_hint);
        }
    }

    /**
     * Only updates the texts; the search restarts when the user presses rescan.
     */
    private void showBluetoothEnabledRetry() {
        if (destroyed || qrMode || !bluetoothDisabled) {
            return;
        }
        if (statusText != null) {
            statusText.setText(R.string.heart_rate_bluetooth_enabled_retry);
        }
        if (hintText != null) {
            hintText.setText(R.string.heart_rate_device_search_hint);
        }
    }

    /**
     * Registers once, on the application context when available, so unregisterStateReceiver must
     * use the same stored context; a registration failure leaves no receiver.
     */
    private void registerStateReceiver(@Nullable Context context) {
        if (context == null || stateReceiver != null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        receiverContext = appContext == null ? context : appContext;
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null
                        || !BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    return;
                }
                int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    // Both handlers go through postToUi, so state broadcasts arriving after
                    // teardown are dropped.
                    postToUi(HeartRateDeviceChooseContenter.this::showBluetoothEnabledRetry);
                } else if (state == BluetoothAdapter.STATE_TURNING_OFF
                        || state == BluetoothAdapter.STATE_OFF) {
                    postToUi(HeartRateDeviceChooseContenter.this::showBluetoothDisabled);
                }
            }
        };
        try {
            receiverContext.registerReceiver(
                    stateReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        } catch (RuntimeException registrationError) {
            stateReceiver = null;
            receiverContext = null;
        }
    }

    private void unregisterStateReceiver() {
        if (receiverContext != null && stateReceiver != null) {
            try {
                receiverContext.unregisterReceiver(stateReceiver);
            } catch (RuntimeException ignored) {
            }
        }
        receiverContext = null;
        stateReceiver = null;
    }

    /**
     * Registered once per view tree; removeFocusListener detaches it in onShow and showBindGuide.
     */
    private void attachFocusListener() {
        if (rootView == null || focusListener != null) {
            return;
        }
        ViewTreeObserver observer = rootView.getViewTreeObserver();
        if (!observer.isAlive()) {
            return;
        }
        ViewTreeObserver.OnGlobalFocusChangeListener listener = this::onGlobalFocusChanged;
        focusObserver = observer;
        focusListener = listener;
        observer.addOnGlobalFocusChangeListener(listener);
    }

    private void onGlobalFocusChanged(@Nullable View oldFocus, @Nullable View newFocus) {
        ListView listView = deviceList;
        // When focus leaves the list, the pending anchor is dropped so a later list update does
        // not pull focus back into it.
        if (newFocus != null && listView != null && !isDescendant(newFocus, listView)) {
            resetScrollListener();
        }
    }

    private boolean isDescendant(@Nullable View child, @Nullable View ancestor) {
        if (child == null || ancestor == null) {
            return false;
        }
        if (child == ancestor) {
            return true;
        }
        // Walks the parent chain upward; a view counts as its own descendant.
        for (ViewParent parent = child.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == ancestor) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the anchor and bumps the generation so an in-flight layout listener or snapshot does
     * nothing.
     */
    private void resetScrollListener() {
        scrollAnchor = null;
        scrollGeneration++;
        detachScrollListener(scrollLayoutListener, scrollObserver);
    }

    /**
     * Removes the listener from the given observer, and clears the stored fields only when it is
     * the current listener. If that observer is no longer alive, the list's current observer is
     * tried as well.
     */
    private void detachScrollListener(
            @Nullable ViewTreeObserver.OnGlobalLayoutListener listener,
            @Nullable ViewTreeObserver observer
    ) {
        if (listener == null) {
            return;
        }
        if (observer != null && observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(listener);
        }
        if (scrollLayoutListener != listener) {
            return;
        }
        ListView listView = scrollListView;
        scrollListView = null;
        scrollObserver = null;
        scrollLayoutListener = null;
        if ((observer == null || !observer.isAlive()) && listView != null) {
            ViewTreeObserver attached = listView.getViewTreeObserver();
            if (attached.isAlive()) {
                attached.removeOnGlobalLayoutListener(listener);
            }
        }
    }

    /**
     * Fields are cleared before removal; if the root's observer changed since registration, the
     * listener is removed from the current one too.
     */
    private void removeFocusListener() {
        ViewTreeObserver.OnGlobalFocusChangeListener listener = focusListener;
        ViewTreeObserver observer = focusObserver;
        focusObserver = null;
        focusListener = null;
        if (listener == null) {
            return;
        }
        if (observer != null && observer.isAlive()) {
            observer.removeOnGlobalFocusChangeListener(listener);
        }
        View root = rootView;
        if (root == null) {
            return;
        }
        ViewTreeObserver current = root.getViewTreeObserver();
        if (current != observer && current.isAlive()) {
            current.removeOnGlobalFocusChangeListener(listener);
        }
    }

    /**
     * Prefers a pending scroll anchor over capturing the focused row again, so a scroll still
     * waiting for layout keeps its target across several updates.
     */
    @Nullable
    private AdapterSnapshot snapshotAdapter() {
        HeartRateDeviceAdapter adapter = deviceAdapter;
        if (adapter == null) {
            return null;
        }
        ScrollAnchor anchor = scrollAnchor;
        if (anchor == null) {
            anchor = captureScrollAnchor();
        }
        return new AdapterSnapshot(
                adapter, adapter.getDataVersion(), scrollGeneration, anchor);
    }

    /**
     * Returns the GATT state of pendingAddress, or null without a pending address, view, API 18,
     * manager or adapter, or when the lookup throws, for instance on an invalid address.
     */
    private Integer currentGattState() {
        String address = normalizeAddress(pendingAddress);
        if (address == null || rootView == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return null;
        }
        try {
            BluetoothManager manager =
                    (BluetoothManager) rootView.getContext()
                            .getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            BluetoothDevice device = adapter == null ? null : adapter.getRemoteDevice(address);
            return device == null ? null : manager.getConnectionState(
                    device, BluetoothProfile.GATT);
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    /**
     * Blank values give null, so a device with blank id and name gets no key at all.
     */
    private String buildPrefixedKey(String prefix, @Nullable String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.isEmpty() ? null : prefix + normalized.toUpperCase(Locale.US);
    }

    /**
     * Host hook asked for location access; the host answers through retryAfterLocation.
     */
    public interface LocationRequestListener {
        void onLocationRequest(HeartRateDeviceChooseContenter contenter);
    }

    /**
     * Initial foreground state supplied by the host before the dialog is shown.
     */
    public enum InitialMode {
        /** Start the BLE search when the device supports it. */
        AUTO,
        /** Open directly in QR pairing mode with the Bluetooth-disabled guide. */
        QR_BLUETOOTH_DISABLED
    }

    /** Adapter version and scroll generation taken before a list update, with the row to refocus. */
    private static final class AdapterSnapshot {
        @NonNull
        private final HeartRateDeviceAdapter adapter;
        private final long adapterVersion;
        private final int generation;
        @Nullable
        private final ScrollAnchor anchor;

        private AdapterSnapshot(
                @NonNull HeartRateDeviceAdapter adapter,
                long adapterVersion,
                int generation,
                @Nullable ScrollAnchor anchor
        ) {
            this.adapter = adapter;
            this.adapterVersion = adapterVersion;
            this.generation = generation;
            this.anchor = anchor;
        }
    }

    /**
     * Position and offset are the fallback when the address no longer matches any row.
     */
    private static final class ScrollAnchor {
        @Nullable
        private final String address;
        private final int position;
        private final int offset;

        private ScrollAnchor(@Nullable String address, int position, int offset) {
            this.address = address;
            this.position = position;
            this.offset = offset;
        }
    }
}
