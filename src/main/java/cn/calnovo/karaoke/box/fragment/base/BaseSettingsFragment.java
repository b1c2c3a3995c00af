/*
 * Settings screen that shows a single horizontal row of tiles built from parallel resource arrays,
 * filters them by feature flags and stored config, and routes each click to a dialog, another page
 * or a server call. The decoder, surface-mode and channel dialogs send the choice through BoxApi
 * and update PreferenceStore only in the success callback; player changes are wrapped in
 * getRestorePlay/restorePlayState. Heart-rate detection chains an optional Bluetooth prompt, a
 * full-screen device chooser and location permission or service prompts. Shared fields record
 * which dialog and contenter are current and which external request is pending, and
 * onActivityResult, onRequestPermissionsResult and onResume resume the flow. EventBus events
 * change tile icons and report update checks, and six quick D-pad down presses switch on HTTP DNS
 * and add the network-check tile.
 */
package cn.calnovo.karaoke.box.fragment.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.adapter.SetAdapter;
import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.consts.DNSEnabled;
import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.databinding.FragmentSettingsBinding;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.dialog.contenter.impl.CdnContenter;
import cn.calnovo.karaoke.box.dialog.contenter.impl.CdnPushContenter;
import cn.calnovo.karaoke.box.dialog.contenter.impl.HeartRateDeviceChooseContenter;
import cn.calnovo.karaoke.box.dialog.contenter.impl.PrivacyPolicyIndexedContenter;
import cn.calnovo.karaoke.box.device.RecorderManager;
import cn.calnovo.karaoke.box.fragment.AboutFragment;
import cn.calnovo.karaoke.box.fragment.CampaignFragment;
import cn.calnovo.karaoke.box.fragment.EffectFragment;
import cn.calnovo.karaoke.box.fragment.MediaEffectFragment;
import cn.calnovo.karaoke.box.fragment.NetworkCheckFragment;
import cn.calnovo.karaoke.box.fragment.PaymentFragment;
import cn.calnovo.karaoke.box.model.event.EventConfig;
import cn.calnovo.karaoke.box.model.event.EventKeyFunction;
import cn.calnovo.karaoke.box.model.event.EventPushEnableChange;
import cn.calnovo.karaoke.box.model.lang.SetEntity;
import cn.calnovo.karaoke.box.model.net.ConfigBean;
import cn.calnovo.karaoke.box.model.net.ConfigCDNPushBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.player.advise.RestorePlay;
import cn.calnovo.karaoke.box.service.MainService;
import cn.calnovo.karaoke.box.singdancerap.HeartRateFeatures;
import cn.calnovo.karaoke.box.singdancerap.HeartRateTracker;
import cn.calnovo.karaoke.box.storage.StorageInfo;
import cn.calnovo.karaoke.box.storage.StorageUtil;
import cn.calnovo.karaoke.box.utils.APPUtils;
import cn.calnovo.karaoke.box.utils.CacheCleaner;
import cn.calnovo.karaoke.box.utils.device.ForbiddenFuncRules;
import cn.calnovo.karaoke.box.utils.DeviceInfo;
import cn.calnovo.karaoke.box.utils.StartUpLogger;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import cn.calnovo.karaoke.box.utils.kotlin.ConfigInfoUtil;
import cn.calnovo.karaoke.box.view.CubeFocusGridView;

import com.alibaba.fastjson.JSON;
import com.calnovo.sdk.util.NetworkUtil;
import com.calnovo.ui.dialog.UniversalDialog;
import com.zhouyou.http.exception.ApiException;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import me.jessyan.autosize.utils.AutoSizeUtils;

import org.byteam.superadapter.SuperAdapter;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the grid's item-click listener itself, so every tile click lands in onItemClick; the
 * protected grid, layout, filtering and open/show methods are the points subclasses can override
 * to change tiles or what a tile does.
 */
public class BaseSettingsFragment extends BaseFragment<FragmentSettingsBinding> implements AdapterView.OnItemClickListener {

    /**
     * Says what happens when a Bluetooth prompt or enable request ends: NONE means nothing is in
     * flight, OPEN_DIALOG opens the device chooser in a mode that depends on the result, and
     * RESUME_DIALOG_ACTION hands the result back to the chooser's contenter if it is still
     * showing.
     */
    private enum HeartRateBluetoothTarget {
        NONE,
        OPEN_DIALOG,
        RESUME_DIALOG_ACTION
    }
    /**
     * Created in setupGrid from onViewCreated; onKeyDown, updateItemIcon and updateGridLayout all
     * read or change it, so none of them may run before the view exists.
     */
    protected SuperAdapter<SetEntity> settingsAdapter;
    /**
     * Distinct request codes that onActivityResult and onRequestPermissionsResult match to route a
     * return to the Bluetooth, permission or location-settings handler.
     */
    private static final int REQUEST_HEART_RATE_BLE_ENABLE = 18514;
    private static final int REQUEST_HEART_RATE_LOCATION_PERMISSION = 18515;
    private static final int REQUEST_HEART_RATE_LOCATION_SETTINGS = 18516;
    /**
     * Static, so after one "not now" it holds for every later instance in the process:
     * showBluetoothDialog then skips the prompt and reports the adapter's current state at once.
     */
    private static boolean bluetoothPromptSkipped;
    /**
     * Static; set by onLocationLater while the chooser is active, after which
     * checkLocationPermission stops prompting and shows the default bind guide whenever location
     * is blocked.
     */
    private static boolean locationPromptDismissed;
    /**
     * Set together with pendingDeviceContenter in showBluetoothDialog; onBluetoothResult reads
     * both and resetBluetoothState clears both, so one Bluetooth flow runs at a time.
     */
    private HeartRateBluetoothTarget bluetoothTarget = HeartRateBluetoothTarget.NONE;
    /**
     * Contenter waiting for a RESUME_DIALOG_ACTION result; stays null for the OPEN_DIALOG flow.
     */
    private HeartRateDeviceChooseContenter pendingDeviceContenter;
    /**
     * Current Bluetooth prompt or null; cleared by its buttons, its back-key handler and its
     * lifecycle callback so isBluetoothDialogShowing can block a second prompt.
     */
    private UniversalDialog bluetoothDialog;
    /**
     * The chooser dialog and its contenter are set in showDeviceDialog and cleared in
     * resetDeviceDialog; callbacks compare against deviceContenter by identity to ignore a chooser
     * that has already closed.
     */
    private UniversalDialog deviceDialog;
    private HeartRateDeviceChooseContenter deviceContenter;
    /**
     * The current location prompt, and the contenter that asked for location; handlers check
     * locationDialog by identity so a stale dialog's button or close event does nothing.
     */
    private UniversalDialog locationDialog;
    private HeartRateDeviceChooseContenter locationContenter;
    /**
     * True while an activity started by requestBluetoothEnable is outstanding; it blocks a second
     * request and a new prompt, and lets onBluetoothReturn act only once although both
     * onActivityResult and onResume call it.
     */
    private boolean bluetoothRequested;
    /**
     * Set before the chooser is built and cleared in its onReady or in resetDeviceDialog, so a
     * second click in between opens no duplicate.
     */
    private boolean deviceDialogPending;
    /**
     * Each flag marks a permission request or settings screen in flight; checkLocationPermission
     * and openLocationSettings refuse to start another while one is set.
     */
    private boolean locationPermissionPending;
    private boolean locationSettingsPending;
    /**
     * Working values for the open surface and decoder dialogs; the radio-button handlers map the
     * three buttons to 1, 2 and 3.
     */
    int surfaceMode;
    int decodeMode;
    int savedDecodeMode;

    @Override
    public boolean isEventBusEnabled() {
        return true;
    }

    /**
     * Filled in buildSettingItems with the network-check tile's title, icon and background even
     * when that tile is left out, so onKeyDown can append it later without reading the arrays
     * again.
     */
    private SetEntity newItemEntity = new SetEntity();


    @Override
    protected FragmentSettingsBinding inflateBinding(@NonNull LayoutInflater inflater,
                                                     @Nullable ViewGroup container) {
        return FragmentSettingsBinding.inflate(inflater, container, false);
    }

    protected CubeFocusGridView getGridView() {
        return getViewBinding().gridView;
    }

    protected int getItemLayoutId() {
        return R.layout.item_activity_set_grid;
    }

    /**
     * Pairs each title with the icon and background at the same index, drops tiles by feature
     * flags, stored CDN config and the DNS switch, then applies isHiddenItem, so the result can be
     * shorter than the title array.
     */
    protected List<SetEntity> buildSettingItems() {
        List<SetEntity> settingEntities = new ArrayList<>();
        String[] titleList = getResources().getStringArray(R.array.set_title_list);
        TypedArray iconTypedArray = getResources().obtainTypedArray(R.array.set_icon_list);
        TypedArray bgTypedArray = getResources().obtainTypedArray(R.array.set_bg_list);
        // Reads the stored CDN/push JSON once per build; hasCdnList treats a null result or an
        // empty list as no CDN.
        ConfigCDNPushBean configCDNPush = JSON.parseObject(PreferenceStore.getInstance().getString(Preference.CDN_PUSH_INFO, ""), ConfigCDNPushBean.class);
        boolean hasCdn = hasCdnList(configCDNPush);
        boolean hasPush = hasPushList(configCDNPush);
        for (int i = 0; i < titleList.length; i++) {
            String titleItem = titleList[i];
            int iconId = iconTypedArray.getResourceId(i, 0);
            int bgId = bgTypedArray.getResourceId(i, 0);
            // The effect tile is dropped only when effects are not both supported and allowed and
            // the recorder is in neither BLE nor dongle mode; for example unsupported effects in
            // BLE mode still keep the tile.
            if (getString(R.string.effect_set).equals(titleItem) &&
                    !(AppSettings.getInstance().isEffectSupported() && ForbiddenFuncRules.getInstance().isEffectAllowed())
                    && !RecorderManager.getInstance().isBleMode()
                    && !RecorderManager.getInstance().isDongleMode()) {
                continue;
            }

            // The push-channel tile is skipped without any condition here.
            if (getString(R.string.activity_set_text_wechat_pointsong_channel).equals(titleItem)) {
                continue;
            }
            // The video channel tile appears only when the stored config has at least one CDN
            // entry to choose from.
            if (getString(R.string.activity_set_text_vedio_play_channel).equals(titleItem) && !hasCdn) {
                continue;
            }

            // The definition tile keeps its array icon unless the config reports h265, in which
            // case it starts with the UHD-on icon; a null config keeps the array icon.
            if (getString(R.string.videoplay_controllay_definition_set).equals(titleItem)) {
                ConfigBean configBean = ConfigInfoUtil.Companion.getInstance().getConfig(requireContext());
                if (configBean != null && configBean.h265) {
                    iconId = R.drawable.videoplay_uhd_on;
                }
            }

            if (getString(R.string.activity_set_text_push).equals(titleItem)) {
                if (!APPUtils.isPushEnabled())
                    iconId = R.drawable.icon_set_push_unenable;
            }

            // The entity is filled before the DNS test so onKeyDown has it ready; the tile is
            // shown only when HTTP_DNS_SWITCH is not OFF, and a missing value counts as OFF.
            if (getString(R.string.activity_set_text_check_net).equals(titleItem)) {
                newItemEntity.title = titleItem;
                newItemEntity.resId = iconId;
                newItemEntity.bgId = bgId;
                if (PreferenceStore.getInstance().getString(Preference.HTTP_DNS_SWITCH, DNSSwitch.OFF.value).equals(DNSSwitch.OFF.value)) {
                    continue;
                }
            }
            // Checked last, after the special cases above, so an override can hide any remaining
            // tile.
            if (isHiddenItem(titleItem)) {
                continue;
            }
            SetEntity settingEntity = new SetEntity();

            settingEntity.title = titleItem;
            settingEntity.resId = iconId;
            settingEntity.bgId = bgId;
            settingEntities.add(settingEntity);
        }
        // Both TypedArrays are recycled only after the loop, since every iteration reads them.
        iconTypedArray.recycle();
        bgTypedArray.recycle();
        return settingEntities;
    }

    protected HorizontalScrollView getScrollView() {
        return getViewBinding().scrollView;
    }

    /**
     * Builds the adapter, sizes the grid to one row of all tiles, gives it focus and keeps the
     * selected tile centred in the horizontal scroll view.
     */
    protected void setupGrid() {
        settingsAdapter = new SetAdapter(getContext(), buildSettingItems(), getItemLayoutId());
        getGridView().setAdapter(settingsAdapter);
        getGridView().setOnItemClickListener(this);
        getGridView().setOnFocusChangeListener(this);

        updateGridLayout();
        getGridView().requestFocus();
        getGridView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                // Centres the selected tile: its midpoint minus half the scroll view's width; e.g.
                // left 1000 px, width 380 px, scroll width 1920 px gives 1190 - 960 = 230.
                int scrollX = (view.getLeft() + (view.getWidth() / 2)) - (getScrollView().getWidth() / 2);
                getScrollView().smoothScrollTo(scrollX, 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Heart rate and definition tiles depend on runtime flags, while push, privacy and app update
     * are hidden unconditionally here, so their branches in onItemClick run only if an override
     * lets those tiles through.
     */
    protected boolean isHiddenItem(String itemTitle) {
        if (itemTitle.equals(getString(R.string.activity_set_text_heart_rate_detection))) {
            return !HeartRateFeatures.isHeartRateSupported();
        }
        if (itemTitle.equals(getString(R.string.videoplay_controllay_definition_set))) {
            return !ForbiddenFuncRules.getInstance().isUltraHdAllowed();
        }
        if (itemTitle.equals(getString(R.string.activity_set_text_push)) || itemTitle.equals(getString(R.string.activity_set_text_privacy))) {
            return true;
        }
        if (itemTitle.equals(getString(R.string.activity_set_text_appupdate))) {
            return true;
        }
        return false;
    }

    /**
     * Empty hook called after a changed decoder mode has been saved and the player restored.
     */
    protected void onSettingsChanged() {
    }

    protected void openAboutCalnovo() {
        startActivityWithExtras(CampaignFragment.class, CampaignFragment.createBrowserBundle("", "aboutUs"));
    }

    protected void openAboutLocal() {
        startActivity2(AboutFragment.class);
    }

    /**
     * Only the confirm button has a listener; cancel just closes the dialog.
     */
    protected void showClearCacheDialog() {
        new UniversalDialog.Builder(getChildFragmentManager())
                .setTitleRes(R.string.notitce)
                .setContentRes(R.string.activity_set_clearcatch_notice)
                .addButton(new UniversalDialog.ButtonConfig()
                        .setTextRes(R.string.cancle))
                .addButton(new UniversalDialog.ButtonConfig()
                        .setTextRes(R.string.ensure)
                        .setListener((dialog, view) -> onClearCacheConfirm(dialog, view)))
                .build()
                .showDialog();
    }

    /**
     * Preselects the button matching the stored player type; a stored value outside 1 to 3 leaves
     * no button checked but decodeMode still starts at that value.
     */
    protected void showDecodeDialog() {
        @SuppressLint("InflateParams")
        View customView = LayoutInflater.from(getBaseActivity()).inflate(R.layout.dialog_decode_set_content, null);
        RadioGroup radioGroup = customView.findViewById(R.id.dialog_decode_set_group);
        RadioButton mediaPlayer = customView.findViewById(R.id.dialog_decode_set_media);
        RadioButton ijkPlayer = customView.findViewById(R.id.dialog_decode_set_common_ijk);
        RadioButton exoPlayer = customView.findViewById(R.id.dialog_decode_set_common_exo);
        mediaPlayer.setVisibility(View.VISIBLE);
        ijkPlayer.setVisibility(View.VISIBLE);
        exoPlayer.setVisibility(View.VISIBLE);
        // Snapshot compared in onDecodeModeConfirm, so confirming an unchanged choice skips the
        // local save and player rebuild.
        savedDecodeMode = APPUtils.getPlayerType(getBaseActivity());
        switch (savedDecodeMode) {
            case 1:
                radioGroup.check(R.id.dialog_decode_set_media);
                break;
            case 2:
                radioGroup.check(R.id.dialog_decode_set_common_ijk);
                break;
            case 3:
                radioGroup.check(R.id.dialog_decode_set_common_exo);
                break;
        }

        decodeMode = savedDecodeMode;
        // Each check only updates decodeMode; nothing is sent until the confirm button calls
        // onDecodeModeConfirm.
        radioGroup.setOnCheckedChangeListener((group, id) -> onDecodeModeChecked(group, id));
        new UniversalDialog.Builder(getChildFragmentManager())
                .setTitleRes(R.string.dialog_decode_set_title)
                .setContentView(customView)
                .addButton(new UniversalDialog.ButtonConfig()
                        .setTextRes(R.string.cancle))
                .addButton(new UniversalDialog.ButtonConfig()
                        .setTextRes(R.string.ensure)
                        .setListener((dialog, view) -> onDecodeModeConfirm(dialog, view)))
                .build()
                .showDialog();
    }

    /**
     * Counter for the hidden D-pad gesture: presses less than clickThreshold ms apart add one, and
     * reaching clickCountTarget triggers the DNS switch.
     */
    private final int clickThreshold = 1000;
    private final int clickCountTarget = 5;
    private int clickCount = 0;
    private long  lastClickTime = System.currentTimeMillis();
    /**
     * The first press usually comes more than a second after construction and only resets the
     * count to zero, so six quick presses in a row reach five: e.g. presses at 0, 400, 800, 1200,
     * 1600 and 2000 ms give counts 0, 1, 2, 3, 4, 5.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            long currentClickTime = System.currentTimeMillis();
            long timeSinceLastClick = currentClickTime - lastClickTime;
            // 如果时间间隔小于时间阈值，则增加点击次数
            if (timeSinceLastClick < clickThreshold) {
                clickCount++;
            } else if (clickCount < clickCountTarget) {
                // 如果时间间隔超过或等于时间阈值，并且点击次数未达到目标，则重置点击计数
                clickCount = 0;
            }
            if (clickCount == clickCountTarget) {
                // 点击次数达到目标，即执行所需的事件或操作
                if (PreferenceStore.getInstance().getString(Preference.HTTP_DNS_SWITCH, DNSSwitch.OFF.value).equals(DNSSwitch.OFF.value)) {
                    PreferenceStore.getInstance().putString(Preference.HTTP_DNS_SWITCH, DNSSwitch.ON.value);
                    // Appends the captured tile, then widens the grid for the new column count
                    // before notifying the adapter.
                    settingsAdapter.add(newItemEntity);
                    updateGridLayout();
                    settingsAdapter.notifyDataSetChanged();
                    // Pushes the count past the target so that later presses, fast or slow, can
                    // never make it equal the target again.
                    clickCount++;
                    // Reports the enabled state to the server; success needs no action and errors
                    // go to the base callback, and the local switch stays ON either way.
                    BoxApi.getInstance().updatePlayerInfo(Integer.parseInt(DNSEnabled.ENABLE.value), new ErrorReportingCallBack<String>() {
                        @Override
                        public void onSuccess(String result) {
                        }

                        @Override
                        public void onError(ApiException e) {
                            super.onError(e);
                        }
                    });
                }
            }
            // Updated after every down press, so the threshold measures the gap between
            // consecutive presses, not from the first one.
            lastClickTime = System.currentTimeMillis();
        }
        // The key is passed on in all cases, so the press still moves focus normally.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The contenter's selected source is read when confirm is pressed and passed to
     * onWechatChannelConfirm.
     */
    protected void showWechatChannelDialog() {
        CdnPushContenter contenter = new CdnPushContenter(getString(R.string.activity_set_text_wechat_pointsong_channel_notice));

        new UniversalDialog.Builder(getChildFragmentManager())
                .setWidth(-2)
                .setTitle(getString(R.string.activity_set_text_wechat_pointsong_channel))
                .setContenter(contenter)
                .addButton(new UniversalDialog.ButtonConfig()
                        .setTextRes(R.string.cancle))
                .addButton(new UniversalDialog.ButtonConfig()
                        .setTextRes(R.string.ensure)
                        .setListener((dialog, view) -> onWechatChannelConfirm(contenter, dialog, view)))
                .build()
                .showDialog();
    }

    /**
     * The grid is set up only after super has created the view, since setupGrid reads it through
     * the view binding.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupGrid();
    }

    /**
     * Uses the stored user mode when it is 1 to 3; stored "0", the default, or any other
     * out-of-range number falls back to APPUtils.getRenderType.
     */
    protected void showSurfaceModeDialog() {
        @SuppressLint("InflateParams")
        View customView = LayoutInflater.from(getBaseActivity()).inflate(R.layout.dialog_surfacemode_set_content, null);
        RadioGroup radioGroup = customView.findViewById(R.id.dialog_surface_mode_set_group);
        int mode = Integer.parseInt(PreferenceStore.getInstance().getString(Preference.USER_SURFACE_MODE, "0"));
        if (mode <= 0 || mode > 3) {
            mode = APPUtils.getRenderType(getBaseActivity());
        }
        switch (mode) {
            case 1:
                radioGroup.check(R.id.dialog_surface_mode_set_sur);
                break;
            case 2:
                radioGroup.check(R.id.dialog_surface_mode_set_tex);
                break;
            case 3:
                radioGroup.check(R.id.dialog_surface_mode_set_gls);
                break;
        }

        surfaceMode = mode;
        // A one-element array so the two lambdas can share a mutable flag; it starts false, so
        // confirming without a click only stores the preference.
        boolean[] modeChanged = new boolean[1];
        radioGroup.setOnCheckedChangeListener((group, id) -> onSurfaceModeChecked(modeChanged, group, id));
        new UniversalDialog.Builder(getChildFragmentManager())
                .setTitleRes(R.string.dialog_surface_mode_set_title)
                .setContentView(customView)
                .addButton(new UniversalDialog.ButtonConfig()
                        .setTextRes(R.string.cancle))
                .addButton(new UniversalDialog.ButtonConfig()
                        .setTextRes(R.string.ensure)
                        .setListener((dialog, view) -> onSurfaceModeConfirm(modeChanged, dialog, view)))
                .build()
                .showDialog();
    }

    /**
     * Any exception from starting the system settings screen, such as no matching activity, is
     * logged and the click does nothing.
     */
    protected void openSystemSettings() {
        try {
            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    /**
     * Asks MainService to load config with the application-update type and the silent flag false;
     * progress and results come back as EventConfig events handled in eventEventConfig, and
     * without a network it calls onPageReady instead.
     */
    protected void checkAppUpdate() {
        if (NetworkUtil.isNetworkAvailable(getContext())) {
            Intent intent = new Intent(getContext(), MainService.class);
            intent.setAction("ACTION_GET_CONFIGER");
            intent.putExtra("ACTION_GET_CONFIGER_TYPE", "ACTION_UPDATE_APPLICATION");
            intent.putExtra("ACTION_UPDATE_SILENCE", false);
            getContext().startService(intent);
        } else {
            onPageReady();
        }
    }

    /**
     * Same flow as the push-channel dialog but for CDN sources; the choice goes to
     * onCdnChannelConfirm.
     */
    protected void showCdnChannelDialog() {
        CdnContenter cdnContenter = new CdnContenter(getString(R.string.activity_set_text_vedio_play_channel_notice));

        new UniversalDialog.Builder(getChildFragmentManager())
                .setWidth(-2)
                .setMaxHeight(-1)
                .setTitle(getString(R.string.activity_set_text_vedio_play_channel))
                .setContenter(cdnContenter)
                .addButton(new UniversalDialog.ButtonConfig()
                        .setTextRes(R.string.cancle))
                .addButton(new UniversalDialog.ButtonConfig()
                        .setTextRes(R.string.ensure)
                        .setListener((dialog, view) -> onCdnChannelConfirm(cdnContenter, dialog, view)))
                .build()
                .showDialog();
    }

    /**
     * Kept after showing so onResumeDialog can show its window again when the fragment resumes.
     */
    private UniversalDialog privacyDialog;

    /**
     * Re-shows the privacy dialog's window while it is still flagged as showing (on resume).
     */
    private void onResumeDialog() {
        if (privacyDialog != null) {
            if (privacyDialog.isShowing()) {
                Dialog dialog = privacyDialog.getDialog();
                if (dialog != null) {
                    dialog.show();
                }
            }
        }
    }

    /**
     * Builds a fixed-width dialog with the indexed privacy content, width converted from AutoSize
     * units to pixels; closing it by mask or button returns focus to the grid.
     */
    private void showPrivacyDialog2() {
        StartUpLogger.getInstance().logAction("showPrivacyDialog()", "显示权限弹窗");

        int pxWidth = AutoSizeUtils.mm2px(getContext(), 1232);

        privacyDialog = new UniversalDialog.Builder(
                getChildFragmentManager())
                .setTitleRes(R.string.privacy_dialog_title)
                .setContenter(new PrivacyPolicyIndexedContenter())
                .setMaskDismissable(true)
                .setListener(new UniversalDialog.LifecycleListener() {
                    @Override
                    public void onStateChange(boolean newState) {
                        // Reported from the dialog's onDestroy, which also runs after this
                        // fragment's view is gone.
                        if (getView() != null) {
                            // The check guards against the callback firing after this fragment's
                            // view is destroyed, when getGridView would have no binding.
                            getGridView().requestFocus();
                        }
                    }

                    @Override
                    public void onReady(@NonNull UniversalDialog dialog) {

                    }
                })
                .setWidth(pxWidth)
                .addButton(new UniversalDialog.ButtonConfig()
                        .setTextRes(R.string.known)
                        .setRequestFocus(true)
                        .setListener((dialog, view) -> onPrivacyKnown(dialog, view)))
                .build();
        privacyDialog.showDialog();
    }

    /**
     * added is true when the config reports h265, choosing the "close" text, otherwise the "open"
     * text.
     */
    private void showDefinitionTips(boolean added) {
        int contentRes = added ? R.string.dialog_definition_close_tips : R.string.dialog_definition_open_tips;
        new UniversalDialog.Builder(getChildFragmentManager())
                .setTitleRes(R.string.notitce)
                .setContentRes(contentRes)
                .addButton(new UniversalDialog.ButtonConfig()
                        .setTextRes(R.string.cancle))
                .addButton(new UniversalDialog.ButtonConfig()
                        .setTextRes(R.string.ensure)
                        .setRequestFocus(true)
                        .setListener((dialog1, view1) -> {
                            // Posts an EventKeyFunction with code 48 on the default bus; no local
                            // state changes here, and the tile icon changes only when an
                            // ACTION_UHD_SET EventConfig arrives.
                            EventBus.getDefault().post(new EventKeyFunction(48));
                        }))
                .build().showDialog();
    }

    /**
     * Every intent started here uses the Bluetooth request code, so returning from the fallback
     * settings screens also goes to onBluetoothReturn; a RuntimeException, such as no matching
     * activity, is logged and yields false.
     */
    private boolean tryStartActivity(Intent intent) {
        try {
            startActivityForResult(intent, REQUEST_HEART_RATE_BLE_ENABLE);
            return true;
        } catch (RuntimeException e) {
            Logger.d(e.toString());
        }
        return false;
    }

    /**
     * Starts with the location-settings request code so onActivityResult routes the return to
     * onLocationReturn; a failure returns false without logging.
     */
    private boolean tryStartSilentActivity(Intent intent) {
        try {
            startActivityForResult(intent, REQUEST_HEART_RATE_LOCATION_SETTINGS);
            return true;
        } catch (RuntimeException ignored) {
        }
        return false;
    }

    /**
     * Finds the first tile whose title matches and writes the new icon back through the adapter so
     * the grid redraws it.
     */
    private void updateItemIcon(String title, int iconResId) {
        SetEntity settingEntity = null;
        int postion = -1;
        for (int i = 0; i < settingsAdapter.getCount(); i++) {
            settingEntity = settingsAdapter.getItem(i);
            if (title.equals(settingEntity.title)) {
                settingEntity.resId = iconResId;
                postion = i;
                break;
            }
        }
        // The item may be hidden from the grid; only update it when present
        if (postion >= 0) {
            settingsAdapter.set(postion, settingEntity);
        }
    }

    /**
     * One column per tile puts all tiles in a single row; width is 100 + 380 per tile + 50 per gap
     * in AutoSize units, e.g. 6 tiles give 100 + 2280 + 250 = 2630 before conversion to pixels.
     */
    private void updateGridLayout() {

        getGridView().setNumColumns(settingsAdapter.getCount());
        ViewGroup.LayoutParams layoutParams = getGridView().getLayoutParams();
        layoutParams.width = AutoSizeUtils.mm2px(getContext(), 100 + 380 * settingsAdapter.getCount() + (settingsAdapter.getCount() - 1) * 50);
        getGridView().setLayoutParams(layoutParams);
    }

    /**
     * Runs on the io scheduler; the Glide disk cache is cleared inside the loop, so once per
     * available storage. An exception thrown here reaches the observer's onError through
     * Observable.create, and with no storage it just completes.
     */
    private void clearStorageCache(ObservableEmitter<String> emitter) throws Exception {
        for (StorageInfo storageInfo : StorageUtil.Companion.getInstance().listAvailableStorage(getContext())) {
            CacheCleaner.cleanCache(getContext(), storageInfo.getPath());
            CacheCleaner.clearGlideDiskCache(getContext());
        }
        emitter.onComplete();
    }

    /**
     * The progress dialog is shown on subscribe and removed on either outcome; only success shows
     * the toast, and a failure ends silently.
     */
    private void onClearCacheConfirm(UniversalDialog dialog, View view) {
        Observable.<String>create(emitter -> clearStorageCache(emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        showProgressDialog();
                    }

                    @Override
                    public void onNext(String s) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onComplete() {
                        dismissProgressDialog();
                        sendToActivity(getString(R.string.clearsucced));
                    }
                });
    }

    /**
     * Maps the checked button to a mode number; an unknown id leaves decodeMode unchanged.
     */
    private void onDecodeModeChecked(RadioGroup group, int id) {
        switch (id) {
            case R.id.dialog_decode_set_media:
                decodeMode = 1;
                break;
            case R.id.dialog_decode_set_common_ijk:
                decodeMode = 2;
                break;
            case R.id.dialog_decode_set_common_exo:
                decodeMode = 3;
                break;
        }
    }

    /**
     * The server is updated first; locally nothing changes unless the call succeeds and the mode
     * differs from the snapshot taken when the dialog opened.
     */
    private void onDecodeModeConfirm(UniversalDialog dialog, View view) {
        BoxApi.getInstance().updateDecodeMode(decodeMode, new ErrorReportingCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                if (savedDecodeMode != decodeMode) {
                    PreferenceStore.getInstance().putString(Preference.USER_DECODE_MODE, String.valueOf(decodeMode));
                    // The playback state is captured before the player type changes and replayed
                    // afterwards, so the current song resumes on the new player.
                    RestorePlay restorePlay = getRestorePlay();
                    APPUtils.setPlayerType(getBaseActivity(), decodeMode);
                    restorePlayState(restorePlay);
                    onSettingsChanged();
                }
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                // On failure neither the preference nor the player type changes; only a toast is
                // shown.
                ToastHelper.getInstance().showBottomText(getBaseActivity(), R.string.activity_set_text_save_channel_failure);
            }
        });
    }

    /**
     * Sends only the push source, with the CDN argument null, so the server keeps the CDN choice.
     */
    private void onWechatChannelConfirm(CdnPushContenter contenter, UniversalDialog dialog, View view) {
        String channel = contenter.getSelectedSource();
        BoxApi.getInstance().saveCdnAndPushSource(null, channel, new ErrorReportingCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                ConfigCDNPushBean configCDNPush = JSON.parseObject(PreferenceStore.getInstance().getString(Preference.CDN_PUSH_INFO, ""), ConfigCDNPushBean.class);
                // Marks the matching source selected and every other one unselected, then writes
                // the whole config back, so only one entry is selected.
                for (ConfigCDNPushBean.PushBean pushBean : configCDNPush.getPush()) {
                    pushBean.setSelected(pushBean.getSource().equals(channel));
                }
                PreferenceStore.getInstance().putString(Preference.CDN_PUSH_INFO, JSON.toJSONString(configCDNPush));
                sendToActivity(R.string.activity_set_text_save_channel_suc_wechat);
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                sendToActivity(R.string.activity_set_text_save_channel_failure);
            }
        });
    }

    private boolean hasCdnList(ConfigCDNPushBean configCDNPush){
        boolean hasCdn = configCDNPush != null && configCDNPush.getCdn()!=null && configCDNPush.getCdn().size() > 0;
        return hasCdn;
    }

    private boolean hasPushList(ConfigCDNPushBean configCDNPush){
        boolean hasPush = configCDNPush != null && configCDNPush.getPush()!=null && configCDNPush.getPush().size() > 0;
        return hasPush;
    }

    /**
     * modeChanged is computed against the previous click, not the value the dialog opened with:
     * opened at 1, clicking 2 then 1 leaves surfaceMode 1 with modeChanged true.
     */
    private void onSurfaceModeChecked(boolean[] modeChanged, RadioGroup group, int id) {
        switch (id) {
            case R.id.dialog_surface_mode_set_sur:
                modeChanged[0] = 1 != surfaceMode;
                surfaceMode = 1;
                break;
            case R.id.dialog_surface_mode_set_tex:
                modeChanged[0] = 2 != surfaceMode;
                surfaceMode = 2;
                break;
            case R.id.dialog_surface_mode_set_gls:
                modeChanged[0] = 3 != surfaceMode;
                surfaceMode = 3;
                break;
            default:
                modeChanged[0] = false;
                break;
        }
    }

    /**
     * The preference is written on every successful call, but the renderer is switched and
     * playback restored only when modeChanged is set.
     */
    private void onSurfaceModeConfirm(boolean[] modeChanged, UniversalDialog dialog, View view) {
        BoxApi.getInstance().updateSurfaceMode(surfaceMode, new ErrorReportingCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                PreferenceStore.getInstance().putString(Preference.USER_SURFACE_MODE, String.valueOf(surfaceMode));
                if (modeChanged[0]) {
                    RestorePlay restorePlay = getRestorePlay();
                    APPUtils.setRenderType(getBaseActivity(), surfaceMode);
                    restorePlayState(restorePlay);
                }
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                ToastHelper.getInstance().showBottomText(getBaseActivity(), R.string.activity_set_text_save_channel_failure);
            }
        });
    }

    /**
     * Sends only the CDN source, with the push argument null; on success the stored CDN list is
     * re-marked the same way as the push list.
     */
    private void onCdnChannelConfirm(CdnContenter contenter, UniversalDialog dialog, View view) {
        String channel = contenter.getSelectedSource();
        BoxApi.getInstance().saveCdnAndPushSource(channel, null, new ErrorReportingCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                ConfigCDNPushBean configCDNPush = JSON.parseObject(PreferenceStore.getInstance().getString(Preference.CDN_PUSH_INFO, ""), ConfigCDNPushBean.class);
                for (ConfigCDNPushBean.CdnBean cdnBean : configCDNPush.getCdn()) {
                    cdnBean.setSelected(cdnBean.getSource().equals(channel));
                }
                PreferenceStore.getInstance().putString(Preference.CDN_PUSH_INFO, JSON.toJSONString(configCDNPush));
                sendToActivity(R.string.activity_set_text_save_channel_suc);
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                sendToActivity(R.string.activity_set_text_save_channel_failure);
            }
        });
    }

    /**
     * Closes the dialog and puts focus back on the grid so D-pad navigation works at once.
     */
    private void onPrivacyKnown(UniversalDialog dialog, View view) {
        dialog.dismiss();
        getGridView().requestFocus();
    }

    /**
     * Clears the Bluetooth flow without reporting a result; onBluetoothResult saves what it needs
     * before calling it.
     */
    private void resetBluetoothState() {
        bluetoothTarget = HeartRateBluetoothTarget.NONE;
        pendingDeviceContenter = null;
        bluetoothRequested = false;
    }

    /**
     * Back-key handler for the Bluetooth prompt; it acts only on the current prompt. It clears the
     * flow without calling onBluetoothResult, so an OPEN_DIALOG prompt closed by back opens no
     * chooser, and for RESUME_DIALOG_ACTION the showing chooser is told to drop its pending
     * action.
     */
    private void dismissKeyDialog(UniversalDialog dialog) {
        if (dialog == null) {
            return;
        }
        if (dialog == bluetoothDialog) {
            HeartRateBluetoothTarget target = bluetoothTarget;
            HeartRateDeviceChooseContenter contenter = pendingDeviceContenter;
            bluetoothDialog = null;
            resetBluetoothState();
            if (target == HeartRateBluetoothTarget.RESUME_DIALOG_ACTION && contenter != null && contenter == deviceContenter && isDeviceDialogShowing()) {
                contenter.clearPendingAction();
            }
            dialog.dismiss();
            return;
        }
    }

    /**
     * Remembers the skip for the whole process, then reports Bluetooth off, so an OPEN_DIALOG flow
     * opens the chooser in QR_BLUETOOTH_DISABLED mode.
     */
    private void onBluetoothLater(UniversalDialog dialog, View view) {
        dialog.dismiss();
        bluetoothDialog = null;
        bluetoothPromptSkipped = true;
        onBluetoothResult(false);
    }

    /**
     * The target is left set on purpose, since requestBluetoothEnable returns early when it is
     * NONE.
     */
    private void onBluetoothGoEnable(UniversalDialog dialog, View view) {
        dialog.dismiss();
        bluetoothDialog = null;
        requestBluetoothEnable();
    }

    /**
     * Ignores a button from a dialog that is no longer current; the static dismissal is recorded
     * only if the chooser that asked is still active, then that chooser gets the default bind
     * guide.
     */
    private void onLocationLater(UniversalDialog dialog, View view) {
        if (locationDialog != dialog) {
            return;
        }
        if (isContenterActive(locationContenter)) {
            locationPromptDismissed = true;
        }
        locationDialog = null;
        dialog.dismiss();
        clearPendingContenter();
    }

    /**
     * locationDialog is cleared before dismissing so the dialog's lifecycle callback sees it is no
     * longer current and leaves locationContenter in place for openLocationSettings.
     */
    private void onLocationSettingsConfirm(boolean permission, UniversalDialog dialog, View view) {
        if (locationDialog != dialog) {
            return;
        }
        locationDialog = null;
        dialog.dismiss();
        openLocationSettings(permission);
    }

    /**
     * Also closes any location prompt. Bluetooth state is cleared only when the pending contenter
     * is this chooser's, which includes both being null, as in an OPEN_DIALOG prompt with no
     * chooser open.
     */
    private void resetDeviceDialog() {
        dismissLocationDialog();
        deviceDialogPending = false;
        deviceDialog = null;
        HeartRateDeviceChooseContenter contenter = deviceContenter;
        deviceContenter = null;
        if (pendingDeviceContenter == contenter) {
            resetBluetoothState();
        }
    }

    /**
     * A dialog whose window is not yet created counts as showing, so a chooser that was just built
     * still blocks a duplicate.
     */
    private boolean isDeviceDialogShowing() {
        DialogFragment dialog = deviceDialog;
        if (dialog == null) {
            return false;
        }
        android.app.Dialog dialog1 = dialog.getDialog();
        return dialog1 == null || dialog1.isShowing();
    }

    /**
     * Same rule as isDeviceDialogShowing, applied to the Bluetooth prompt.
     */
    private boolean isBluetoothDialogShowing() {
        DialogFragment dialog = bluetoothDialog;
        if (dialog == null) {
            return false;
        }
        android.app.Dialog dialog1 = dialog.getDialog();
        return dialog1 == null || dialog1.isShowing();
    }

    /**
     * Passed to the contenter as its close action; a showing window is cancelled, otherwise the
     * fragment is dismissed allowing state loss, then state is reset and focus returns to the
     * grid.
     */
    private void dismissDeviceDialog() {
        UniversalDialog dialog = deviceDialog;
        if (dialog == null) {
            return;
        }
        Dialog windowDialog = dialog.getDialog();
        if (windowDialog != null && windowDialog.isShowing()) {
            windowDialog.cancel();
        } else {
            dialog.dismissAllowingStateLoss();
        }
        resetDeviceDialog();
        getGridView().requestFocus();
    }

    /**
     * Clears the waiting contenter first, so nothing receives a later location result;
     * dismissAllowingStateLoss lets this run even after state is saved.
     */
    private void dismissLocationDialog() {
        locationContenter = null;
        if (locationDialog != null) {
            locationDialog.dismissAllowingStateLoss();
            locationDialog = null;
        }
    }

    /**
     * Takes and clears the waiting contenter; it is shown the default bind guide only if it still
     * belongs to the open chooser.
     */
    private void clearPendingContenter() {
        HeartRateDeviceChooseContenter contenter = locationContenter;
        locationContenter = null;
        if (isContenterActive(contenter)) {
            contenter.showDefaultBindGuide();
        }
    }

    /**
     * True only while the fragment is attached with a view, the contenter is the current
     * chooser's, and that chooser is still showing; location results that fail this are dropped.
     */
    private boolean isContenterActive(HeartRateDeviceChooseContenter contenter) {
        return isAdded()
                && getView() != null
                && contenter != null
                && contenter == deviceContenter
                && isDeviceDialogShowing();
    }

    /**
     * A null adapter, as on devices without Bluetooth, or a RuntimeException such as a
     * SecurityException, counts as off.
     */
    private boolean isBluetoothEnabled() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (RuntimeException e) {
            Logger.d(e.toString());
        }
        return false;
    }

    /**
     * Tries the enable request, then Bluetooth settings, then general settings; if all three fail
     * the flag is cleared and the flow ends as if Bluetooth stayed off.
     */
    private void requestBluetoothEnable() {
        if (bluetoothTarget == HeartRateBluetoothTarget.NONE || bluetoothRequested) {
            return;
        }
        bluetoothRequested = true;
        if (tryStartActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))) {
            return;
        }
        if (tryStartActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS))) {
            return;
        }
        if (tryStartActivity(new Intent(android.provider.Settings.ACTION_SETTINGS))) {
            return;
        }

        bluetoothRequested = false;
        onBluetoothResult(false);
    }

    /**
     * permission true opens this app's details page, otherwise the location source settings, with
     * general settings as fallback; if both fail the chooser gets the bind guide and a toast
     * explains settings are unavailable.
     */
    private void openLocationSettings(boolean permission) {
        if (!isContenterActive(locationContenter) || locationSettingsPending) {
            return;
        }
        Intent intent = permission ? new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + requireContext().getPackageName()))
                : new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        locationSettingsPending = true;
        if (!tryStartSilentActivity(intent)) {
            if (!tryStartSilentActivity(new Intent(android.provider.Settings.ACTION_SETTINGS))) {
                locationSettingsPending = false;
                clearPendingContenter();
                ToastHelper.getInstance().showBottomText(getContext(), R.string.heart_rate_location_settings_unavailable);
            }
        }

    }

    /**
     * Tiles are told apart by title text, so a title change in resources must match here; any
     * exception from an action is logged and swallowed so a failing click does not crash the
     * screen.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        try {
            SetEntity entity = settingsAdapter.getItem(i);
            if (entity.title.equals(getString(R.string.activity_set_text_clearchach))) {
                showClearCacheDialog();
            } else if (entity.title.equals(getString(R.string.activity_set_text_appupdate))) {
                checkAppUpdate();
            } else if (entity.title.equals(getString(R.string.activity_set_text_aboutjmake))) {
                openAboutCalnovo();
            } else if (entity.title.equals(getString(R.string.activity_set_text_aboutlocal))) {
                openAboutLocal();
            } else if (entity.title.equals(getString(R.string.activity_set_text_decoder))) {
                showDecodeDialog();
            } else if (entity.title.equals(getString(R.string.activity_set_text_surface_mode))) {
                showSurfaceModeDialog();
            } else if (entity.title.equals(getString(R.string.activity_set_text_system))) {
                openSystemSettings();
            } else if (entity.title.equals(getString(R.string.effect_set))) {
                // The effect settings check can veto the click and do its own handling.
                if (AppSettings.getInstance().blockEffectSettings(getActivity())) {
                    return;
                }
                // The recorder effect page is used only when a recorder is available and in dongle
                // or BLE mode; otherwise the media effect page opens.
                if (RecorderManager.getInstance().isAvailable(getContext()) &&
                        (RecorderManager.getInstance().isDongleMode() || RecorderManager.getInstance().isBleMode())) {
                    startActivity2(EffectFragment.class);
                } else {
                    startActivity2(MediaEffectFragment.class);
                }
            } else if (entity.title.equals(getString(R.string.activity_set_text_wechat_pointsong_channel))) {
                showWechatChannelDialog();
            } else if (entity.title.equals(getString(R.string.activity_set_text_vedio_play_channel))) {
                showCdnChannelDialog();
            } else if (entity.title.equals(getString(R.string.videoplay_controllay_definition_set))) {
                // With no config loaded the click does nothing.
                ConfigBean configBean = ConfigInfoUtil.Companion.getInstance().getConfig(requireContext());
                if (configBean != null) {
                    if (configBean.h265) {
                        showDefinitionTips(true);
                    } else {
                        showDefinitionTips(false);
                    }
                }
            } else if (entity.title.equals(getString(R.string.activity_set_text_push))) {
                togglePush();
            } else if (entity.title.equals(getString(R.string.activity_set_text_privacy))) {
                showPrivacyDialog2();
            } else if (entity.title.equals(getString(R.string.activity_set_text_check_net))) {
                startActivity2(NetworkCheckFragment.class);
            } else if (entity.title.equals(getString(R.string.activity_set_text_heart_rate_detection))) {
                if (!HeartRateFeatures.isHeartRateSupported()) {
                    return;
                }
                // Non-VIP users are sent to the payment page before any tracking or Bluetooth
                // work.
                if (!UserInfoManager.getInstance().isVip()){
                    startActivity2(PaymentFragment.class);
                    return;
                }
                HeartRateTracker.trackSettingsClick();
                onHeartRateClick();
            }

        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    /**
     * Devices without BLE go straight to the chooser in AUTO mode; with BLE but the adapter off,
     * the Bluetooth prompt runs first and opens the chooser afterwards.
     */
    private void onHeartRateClick() {
        if (!HeartRateDeviceChooseContenter.isBleSupported(requireContext())) {
            showDeviceDialog(HeartRateDeviceChooseContenter.InitialMode.AUTO);
            return;
        }
        if (!isBluetoothEnabled()) {
            showBluetoothDialog(HeartRateBluetoothTarget.OPEN_DIALOG, null);
            return;
        }
        showDeviceDialog(HeartRateDeviceChooseContenter.InitialMode.AUTO);
    }

    /**
     * Skipped while a request or prompt is already in flight. Target and contenter are recorded
     * before the skip check, so a skipped prompt still reaches onBluetoothResult with the right
     * target.
     */
    private void showBluetoothDialog(HeartRateBluetoothTarget target, HeartRateDeviceChooseContenter contenter) {
        if (target == HeartRateBluetoothTarget.NONE || bluetoothRequested || isBluetoothDialogShowing()) {
            return;
        }
        bluetoothTarget = target;
        pendingDeviceContenter = contenter;
        if (bluetoothPromptSkipped) {
            onBluetoothResult(isBluetoothEnabled());
            return;
        }
        bluetoothDialog = new UniversalDialog.Builder(getChildFragmentManager())
                .setTitleRes(R.string.heart_rate_bluetooth_enable_title)
                .setContentRes(R.string.heart_rate_bluetooth_enable_content)
                .setDismissEnabled(false)
                .setMaskDismissable(true)
                .setListener(new UniversalDialog.LifecycleListener() {
                    @Override
                    public void onStateChange(boolean isShow) {
                        // Only forgets the dialog; the target stays set until a button, the back
                        // key or onBluetoothResult clears it.
                        bluetoothDialog = null;
                    }

                    @Override
                    public void onReady(@NonNull UniversalDialog dialog) {
                        dialog.setKeyListener(new android.content.DialogInterface.OnKeyListener() {
                            private int pendingKey;

                            @Override
                            public boolean onKey(android.content.DialogInterface keyDialog, int keyCode, KeyEvent event) {
                                // Only back and escape are consumed; other keys keep their normal
                                // dialog behaviour.
                                if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE) {
                                    return false;
                                }
                                if (event == null) {
                                    return true;
                                }
                                // The dialog closes on the key's release only if its press was
                                // seen here first with no repeat, so a press that began elsewhere
                                // or a cancelled release does nothing.
                                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                                    pendingKey = keyCode;
                                } else if (event.getAction() == KeyEvent.ACTION_UP && pendingKey == keyCode) {
                                    pendingKey = KeyEvent.KEYCODE_UNKNOWN;
                                    if (!event.isCanceled()) {
                                        dismissKeyDialog(dialog);
                                    }
                                }
                                return true;
                            }
                        });
                    }
                })
                .addButton(new UniversalDialog.ButtonConfig()
                        .setTextRes(R.string.heart_rate_bluetooth_not_now)
                        .setListener(this::onBluetoothLater))
                .addButton(new UniversalDialog.ButtonConfig()
                        .setTextRes(R.string.heart_rate_bluetooth_go_enable)
                        .setRequestFocus(true)
                        .setListener(this::onBluetoothGoEnable))
                .build();
        bluetoothDialog.showDialog();
    }

    /**
     * Builds a transparent, full-screen chooser anchored top-right that cannot be cancelled by
     * back or touch outside; it closes only through the contenter's dismiss action.
     */
    private void showDeviceDialog(HeartRateDeviceChooseContenter.InitialMode initialMode) {
        if (deviceDialogPending || isDeviceDialogShowing()) {
            return;
        }
        deviceDialogPending = true;
        try {
            deviceContenter = new HeartRateDeviceChooseContenter(this::dismissDeviceDialog, initialMode,
                    this::onDeviceChooserResume);
            // The contenter calls back into checkLocationPermission when it needs location before
            // scanning.
            deviceContenter.setLocationRequester(this::checkLocationPermission);
            deviceDialog = new UniversalDialog.Builder(getChildFragmentManager())
                    .setPadding(0)
                    .setGravityMargins(Gravity.TOP | Gravity.RIGHT, 0, 0)
                    .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setMaxHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setBackgroundColor(0)
                    .setDismissEnabled(false)
                    .setMaskDismissable(false)
                    .setContenter(deviceContenter)
                    .setListener(new UniversalDialog.LifecycleListener() {
                        @Override
                        public void onStateChange(boolean isShow) {
                            // Runs on any close, so every path that closes the chooser clears
                            // chooser, location and matching Bluetooth state.
                            resetDeviceDialog();
                            if (getView() != null) {
                                getGridView().requestFocus();
                            }
                        }

                        @Override
                        public void onReady(@NonNull UniversalDialog dialog) {
                            deviceDialogPending = false;
                            Dialog windowDialog = dialog.getDialog();
                            if (windowDialog != null) {
                                // Enforced on the window as well, in addition to the builder
                                // flags, so back and outside touches cannot close the chooser.
                                windowDialog.setCancelable(false);
                                windowDialog.setCanceledOnTouchOutside(false);
                            }
                            Window dialogWindow = windowDialog == null ? null : windowDialog.getWindow();
                            if (dialogWindow == null) {
                                return;
                            }
                            // The window attributes are set again here so the window fills the
                            // screen with top-right gravity and uses the slide animation style.
                            WindowManager.LayoutParams attrs = dialogWindow.getAttributes();
                            attrs.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            attrs.height = ViewGroup.LayoutParams.MATCH_PARENT;
                            attrs.gravity = Gravity.TOP | Gravity.RIGHT;
                            dialogWindow.setAttributes(attrs);
                            dialogWindow.setWindowAnimations(R.style.dialogmusicpointedanimation);
                        }
                    })
                    .build();
            deviceDialog.showDialog();
        } catch (RuntimeException e) {
            resetDeviceDialog();
            throw e;
        }
    }

    /**
     * Shown only while the chooser that asked is still active; permission picks the permission or
     * service wording and which settings page the confirm button opens.
     */
    private void showLocationDialog(boolean permission) {
        if (!isContenterActive(locationContenter)) {
            return;
        }
        UniversalDialog dialog = new UniversalDialog.Builder(getChildFragmentManager())
                .setTitleRes(permission
                        ? R.string.heart_rate_location_permission_title
                        : R.string.heart_rate_location_service_title)
                .setContentRes(permission
                        ? R.string.heart_rate_location_permission_content
                        : R.string.heart_rate_location_service_content)
                .setDismissEnabled(false)
                .setMaskDismissable(true)
                .setListener(new UniversalDialog.LifecycleListener() {
                    // Set in onReady; the close callback acts only if this dialog is still the
                    // current one, which means it closed without a button clearing it first.
                    private UniversalDialog pendingDialog;

                    @Override
                    public void onStateChange(boolean isShow) {
                        if (pendingDialog != null && locationDialog == pendingDialog) {
                            locationDialog = null;
                            clearPendingContenter();
                        }
                    }

                    @Override
                    public void onReady(@NonNull UniversalDialog dialog) {
                        pendingDialog = dialog;
                        dialog.setKeyListener(new android.content.DialogInterface.OnKeyListener() {
                            private int pendingKey;

                            @Override
                            public boolean onKey(android.content.DialogInterface keyDialog, int keyCode, KeyEvent event) {
                                if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE) {
                                    return false;
                                }
                                if (event == null) {
                                    return true;
                                }
                                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                                    pendingKey = keyCode;
                                } else if (event.getAction() == KeyEvent.ACTION_UP && pendingKey == keyCode) {
                                    pendingKey = KeyEvent.KEYCODE_UNKNOWN;
                                    // Closes only if this is still the current location prompt;
                                    // clearing the field before dismissing stops the close
                                    // callback from repeating the cleanup.
                                    if (!event.isCanceled() && locationDialog == dialog) {
                                        locationDialog = null;
                                        dialog.dismiss();
                                        clearPendingContenter();
                                    }
                                }
                                return true;
                            }
                        });
                    }
                })
                .addButton(new UniversalDialog.ButtonConfig()
                        .setTextRes(R.string.heart_rate_bluetooth_not_now)
                        .setListener(this::onLocationLater))
                .addButton(new UniversalDialog.ButtonConfig()
                        .setTextRes(R.string.heart_rate_location_go_settings)
                        .setRequestFocus(true)
                        .setListener((locationDialog, view) -> onLocationSettingsConfirm(permission, locationDialog, view)))
                .build();
        // Stored before showing so callbacks that fire during show can match it by identity.
        locationDialog = dialog;
        dialog.showDialog();
    }

    /**
     * Gate before scanning: it returns while a permission request or settings visit is pending, or
     * while a location prompt exists whose window is showing or not yet created.
     */
    private void checkLocationPermission(HeartRateDeviceChooseContenter contenter) {
        if (!isContenterActive(contenter) || locationPermissionPending || locationSettingsPending) {
            return;
        }
        if (locationDialog != null) {
            Dialog dialog = locationDialog.getDialog();
            if (dialog == null || dialog.isShowing()) {
                return;
            }
        }
        locationContenter = contenter;
        // A return of 0 means nothing blocks location; a non-zero value is the string resource for
        // the reason.
        int locationBlock = HeartRateDeviceChooseContenter.locationBlockReason(requireContext());
        // After a location prompt was dismissed once, any block ends in the bind guide without
        // prompting again.
        if (locationBlock != 0 && locationPromptDismissed) {
            clearPendingContenter();
            return;
        }
        if (locationBlock == R.string.heart_rate_location_permission_required) {
            locationPermissionPending = true;
            try {
                // The answer arrives in onRequestPermissionsResult, which reads locationContenter
                // kept here.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_HEART_RATE_LOCATION_PERMISSION);
            } catch (RuntimeException e) {
                locationPermissionPending = false;
                clearPendingContenter();
            }
            return;
        }
        if (locationBlock == R.string.heart_rate_location_service_required) {
            showLocationDialog(false);
            return;
        }
        // No block, or a reason other than the two handled above, lets the contenter retry at
        // once.
        locationContenter = null;
        contenter.retryAfterLocation();
    }

    /**
     * Called when the chooser needs Bluetooth; it is acted on only while that chooser is current
     * and showing, and the result is routed back via RESUME_DIALOG_ACTION.
     */
    private void onDeviceChooserResume(HeartRateDeviceChooseContenter contenter) {
        if (contenter == null || contenter != deviceContenter || !isDeviceDialogShowing()) {
            return;
        }
        showBluetoothDialog(HeartRateBluetoothTarget.RESUME_DIALOG_ACTION, contenter);
    }

    /**
     * Called from both onActivityResult and onResume; the flag makes only the first call act, and
     * the adapter state is read fresh instead of from the result code.
     */
    private void onBluetoothReturn() {
        if (!bluetoothRequested) {
            return;
        }
        bluetoothRequested = false;
        onBluetoothResult(isBluetoothEnabled());
    }

    /**
     * Same once-only pattern for the location settings visit; the block reason is checked again to
     * choose between retrying and showing the bind guide.
     */
    private void onLocationReturn() {
        if (!locationSettingsPending) {
            return;
        }
        locationSettingsPending = false;
        HeartRateDeviceChooseContenter contenter = locationContenter;
        locationContenter = null;
        if (isContenterActive(contenter)) {
            if (HeartRateDeviceChooseContenter.locationBlockReason(requireContext()) == 0) {
                contenter.retryAfterLocation();
            } else {
                contenter.showDefaultBindGuide();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The result code is ignored; each handler rereads the real Bluetooth or location state.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_HEART_RATE_BLE_ENABLE) {
            onBluetoothReturn();
        } else if (requestCode == REQUEST_HEART_RATE_LOCATION_SETTINGS) {
            onLocationReturn();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores unrelated codes and answers that arrive when no request is pending.
        if (requestCode != REQUEST_HEART_RATE_LOCATION_PERMISSION || !locationPermissionPending) {
            return;
        }
        locationPermissionPending = false;
        HeartRateDeviceChooseContenter contenter = locationContenter;
        locationContenter = null;
        if (!isContenterActive(contenter)) {
            return;
        }
        // The grant array is not read; if permission is still required the user is shown the
        // guide, otherwise checkLocationPermission runs again and may then ask for the location
        // service.
        if (HeartRateDeviceChooseContenter.locationBlockReason(requireContext())
                == R.string.heart_rate_location_permission_required) {
            contenter.showDefaultBindGuide();
        } else {
            checkLocationPermission(contenter);
        }
    }

    @Override
    public void onResume() {
        // Restores the privacy dialog's window, then handles returns from external screens; the
        // pending flags stop a return that was already handled in onActivityResult from being
        // handled twice.
        super.onResume();
        onResumeDialog();
        onBluetoothReturn();
        onLocationReturn();
    }

    /**
     * Only flips the stored flag; the tile icon changes when an EventPushEnableChange reaches
     * eventPushChanged.
     */
    private void togglePush() {
        APPUtils.setPushEnabled(!APPUtils.isPushEnabled());
    }

    /**
     * Saves target and contenter, then clears state before acting, so showDeviceDialog or the
     * contenter can start a new Bluetooth request without being blocked by the old one.
     */
    private void onBluetoothResult(boolean enabled) {
        HeartRateBluetoothTarget target = bluetoothTarget;
        HeartRateDeviceChooseContenter contenter = pendingDeviceContenter;
        resetBluetoothState();

        // OPEN_DIALOG always opens the chooser, in AUTO mode when Bluetooth is on and
        // QR_BLUETOOTH_DISABLED mode when it is off.
        if (target == HeartRateBluetoothTarget.OPEN_DIALOG) {
            showDeviceDialog(enabled
                    ? HeartRateDeviceChooseContenter.InitialMode.AUTO
                    : HeartRateDeviceChooseContenter.InitialMode.QR_BLUETOOTH_DISABLED);
        } else if (target == HeartRateBluetoothTarget.RESUME_DIALOG_ACTION && contenter != null
                && contenter == deviceContenter && isDeviceDialogShowing()) {
            contenter.onBluetoothRequestResult(enabled);
        }
    }


    /**
     * 配置回馈处理 主要处理升级提示
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventEventConfig(EventConfig config) {

        // Events arriving while the fragment is hidden are dropped, not queued.
        if (isHidden()) {
            return;
        }

        if ("ACTION_UPDATE_APPLICATION".equals(config.mEventAction)) {
            switch (config.mEventState) {
                // These update-check states show or dismiss the progress dialog started by
                // checkAppUpdate.
                case 16:
                    showProgressDialog();
                    break;

                case 17:
                    dismissProgressDialog();
                    break;

                // Dismisses the progress dialog and falls through to the next case, so this state
                // also shows the latest-version toast.
                case 18:
                    dismissProgressDialog();
                    // falls through
                case 19:
                    ToastHelper.getInstance().showBottomText(getContext(), getString(R.string.activity_set_leatest_level) + DeviceInfo.getInstance().getAppVersion());
                    break;

                case 20:
                    // This state shows the latest-version toast only when the config says no
                    // update exists.
                    if (!config.hasUpdate) {
                        ToastHelper.getInstance().showBottomText(getContext(), getString(R.string.activity_set_leatest_level) + DeviceInfo.getInstance().getAppVersion());
                    }
                    break;
            }
        } else if ("ACTION_UHD_SET".equals(config.mEventAction)) {
            switch (config.mEventState) {
                // UHD on and off events swap the definition tile's icon through updateItemIcon.
                case 21:
                    updateItemIcon(getResources().getString(R.string.videoplay_controllay_definition_set), R.drawable.videoplay_uhd_on);
                    break;

                case 22:
                    updateItemIcon(getResources().getString(R.string.videoplay_controllay_definition_set), R.drawable.videoplay_uhd_off);
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventPushChanged(EventPushEnableChange eventPushChange) {
        // Keeps the push tile's icon matching the event's state; if the tile is hidden,
        // updateItemIcon finds nothing and changes nothing.
        if (eventPushChange.getEnable()) {
            updateItemIcon(getString(R.string.activity_set_text_push), R.drawable.icon_set_push_enable);
        } else {
            updateItemIcon(getString(R.string.activity_set_text_push), R.drawable.icon_set_push_unenable);
        }
    }

    /**
     * Values stored as strings under HTTP_DNS_SWITCH; readers use OFF as the default when the key
     * is missing.
     */
    public enum DNSSwitch {
        ON("ON"),
        OFF("OFF");

        public String value;

        DNSSwitch(String value) {
            this.value = value;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View getContentView() {
        return null;
    }

    /**
     * Clears dialog references and all Bluetooth, chooser and location state before super, so
     * callbacks arriving later find no current dialog and do nothing; the static skip and
     * dismissal flags are kept.
     */
    @Override
    public void onDestroyView() {
        bluetoothDialog = null;
        resetBluetoothState();
        resetDeviceDialog();
        super.onDestroyView();
    }
}
