/*
 * Gathers static helpers for the box app: home-screen and process checks, screen size and dp
 * conversion, player and render settings, push on or off, launching the self-update, and the
 * device usability check. canUseDevice combines the device serial, the server config bean and a
 * cut-off time kept in preferences and in an asset property. exitApp and restartApp both finish
 * every activity in AppActivityRegistry and then kill the process. Before that, exitApp stops
 * downloads, services, push and the audio device, and reports the current song's play end.
 */
package cn.calnovo.karaoke.box.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import cn.calnovo.karaoke.box.activity.UpgradeActivity;
import cn.calnovo.karaoke.box.app.AppActivityRegistry;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.presentation.PresentationManager;
import cn.calnovo.karaoke.box.downloader.MusicDownloadManager;
import cn.calnovo.karaoke.box.model.event.EventPushEnableChange;
import cn.calnovo.karaoke.box.model.net.ConfigBean;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.service.AppInstallService;
import cn.calnovo.karaoke.box.service.MainService;
import cn.calnovo.karaoke.box.track.TrackConst;
import cn.calnovo.karaoke.box.track.TrackDot;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.utils.kotlin.ConfigInfoUtil;

import com.calnovo.sdk.push.MPushAgent;
import com.calnovo.sdk.util.StringUtils;
import com.calnovo.sdk.util.SystemUtil;
import com.calnovo.ui.dialog.UniversalDialog;
import com.sabinetek.swiss.provide.SWDeviceManager;
import com.sabinetek.swiss.provide.SWSDKManager;

import com.orhanobut.logger.Logger;

import java.util.Iterator;
import java.util.LinkedHashMap;

import me.jessyan.autosize.utils.AutoSizeUtils;

import org.greenrobot.eventbus.EventBus;

import tv.danmaku.ijk.media.player.core.Settings;

public class APPUtils {
    /**
     * 当前应用是否为默认桌面
     */
    public static boolean isHomeApp(Context ctx) {
        // Any exception from the package manager is logged and read as not being the home app.
        try {
            final PackageManager packageManager = ctx.getPackageManager();
            final Intent homeIntent = new Intent();
            // Without a package, resolution returns the default home activity, or the chooser when
            // no default is set, so the result is true only when this app is the default.
            homeIntent.setAction(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            final ResolveInfo info = packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
            return (info != null && ctx.getPackageName().equals(info.activityInfo.packageName));
        } catch (Exception e) {
            Logger.e(e.toString());
            return false;
        }
    }

    /**
     * 启动APP自升级程序
     */
    public static final boolean startUpdate(Context context) {
        ConfigBean config = null;
        try {
            config = ConfigInfoUtil.Companion.getInstance().getConfig(context);
            // A missing config or an update status of 0 is thrown as an exception, so the catch
            // logs its message and returns false. Only statuses 1 and 2 open UpgradeActivity.
            if (config == null || getUpdateStatus(config) <= 0) {
                throw new RuntimeException("已经是最新版本");
            }
            // The flag is set before the bean is parcelled, so UpgradeActivity receives it.
            config.app_update.isAppUpdate = true;
            Bundle bundle = new Bundle();
            bundle.putParcelable("update", config.app_update);
            Intent intent = new Intent(context, UpgradeActivity.class);
            intent.putExtras(bundle);
            // NEW_TASK is required because context may be a non-activity context, such as a
            // service or the application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.w(e.getMessage());
            return false;
        }
    }

    /**
     * 参数转换
     *
     * @param context
     * @param dpVal
     * @return
     */
    public static int dp2px(Context context, float dpVal) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel. For example,
        // 3 dp at density 1.5 is 4.5, plus 0.5 gives 5.0, so the result is 5 px.
        return (int) (dpVal * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * 重启APP,彻底
     */
    public static void restartApp(Context mContext) {
        // Activities are finished and the launch intent is started before the process is killed.
        // If the package has no launch intent, the app simply ends.
        AppActivityRegistry.getInstance().finishAll();
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /** The name MainActivity calls exitApp by. */
    public static void exit(Context context) {
        exitApp(context);
    }

    /** The name MainActivity calls isHomeApp by. */
    public static boolean isLauncherMode(Context context) {
        return isHomeApp(context);
    }

    /**
     * The overlay permission: 1 granted (always below API 23), 2 not granted.
     */
    public static int getPermissionState(Context context) {
        // canDrawOverlays exists only from API 23, so the version check must short-circuit first
        // on older devices.
        if (Build.VERSION.SDK_INT < 23 || android.provider.Settings.canDrawOverlays(context)) {
            return 1;
        }
        return 2;
    }

    /**
     * The push client's fixed alloc address is used only when the address does not come from the
     * server's config.
     */
    public static boolean useFixedAllocUrl() {
        return !AppSettings.getInstance().isRemoteAllocConfigEnabled();
    }

    /**
     * 退出APP
     */
    public static void exitApp(Context mContext) {
        // With a null context the download, presentation, push and service teardown is skipped.
        // The play-end report, the audio device disconnect and the process kill still run.
        if (mContext != null) {
            MusicDownloadManager.getInstance().clearQueue();
            PresentationManager.INSTANCE.updatePresentation(mContext, false);
            DeviceInfo.getInstance().release(mContext);
            MPushAgent.getInstance(mContext).shutdown();
            mContext.stopService(new Intent(mContext, MainService.class));
            mContext.stopService(new Intent(mContext, AppInstallService.class));
        }
        // Reports the current song's end with endType 1 before the process dies. With no current
        // song, an empty play_end dot is still sent.
        trackPlayEnd(PlayerManager.getInstance().getCurrentMusicInfo(), 1);
        try {
            // initialized() is checked before SWDeviceManager is touched. Any failure here is
            // logged so the rest of the exit still runs.
            if (SWSDKManager.initialized() && SWDeviceManager.getInstance().isConnected()) {
                SWDeviceManager.getInstance().disconnect();
            }
        } catch (Exception e) {
            Logger.e(e.toString() + "");
        }

        // The stored PITCH value is set back to "1.0" on every exit.
        PreferenceStore.getInstance().putString("PITCH", "1.0");
        AppSettings.getInstance().onAppExit(mContext);
        AppActivityRegistry.getInstance().finishAll();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public static int getPlayerType(Context context) {
        return new Settings(context.getApplicationContext()).getPlayer();
    }

    public static String getMetaData(Context mContext, String name) {
        String result = "";
        try {
            ApplicationInfo appInfo = mContext.getPackageManager()//
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            // When the name is absent, get returns null and the toString call throws. The catch
            // logs it and the result stays "".
            result = appInfo.metaData.get(name).toString();
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return result;
    }

    /**
     * 获取屏幕高度
     *
     * @param ctx
     * @return
     */
    public static int getScreenHeight(Context ctx) {
        final WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return ctx.getResources().getDisplayMetrics().heightPixels;
        }

        final Point size = new Point();

        // From API 17, getRealSize reports the full display including system bars; older versions
        // use getSize, which leaves them out. Without a window manager, the resource display
        // metrics are used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wm.getDefaultDisplay().getRealSize(size);
        } else {
            wm.getDefaultDisplay().getSize(size);
        }

        return size.y;
    }

    /**
     * 获取屏幕宽度
     *
     * @param ctx
     * @return
     */
    public static int getScreenWidth(Context ctx) {
        final WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return ctx.getResources().getDisplayMetrics().widthPixels;
        }

        final Point size = new Point();

        // Uses the same fallbacks as getScreenHeight and returns the x extent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wm.getDefaultDisplay().getRealSize(size);
        } else {
            wm.getDefaultDisplay().getSize(size);
        }
        return size.x;
    }

    public static int getRenderType(Context context) {
        return new Settings(context.getApplicationContext()).getRender();
    }

    /**
     * 设备是否可用
     */
    public static boolean canUseDevice(Context context) {
        //sn为空是不可用的
        if (StringUtils.isEmpty(DeviceInfo.getInstance().getSn())
        ) {
            return false;
        }
        //判断是否能使用配置文件
        ConfigBean bean = ConfigInfoUtil.Companion.getInstance().getConfig(context);
        if (bean == null) {
            //是否本地配置文件配置了设备不可用
            return checkCantUseTime(context);
        }

        if (bean.channelState == 0 || bean.deviceStatus <= 0) {
            return false;
        }
        if (bean.deviceStatus == 1) {
            return checkCantUseTime(context);
        }
        // The device is unusable only when currentTime is above 1483200000000 and also above
        // deviceStatus. For example, deviceStatus 2 with currentTime 1483200000001 gives false,
        // while the same status with currentTime 0 gives true.
        if (bean.deviceStatus > 1 && bean.currentTime > 1483200000000L && bean.currentTime > bean.deviceStatus) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 本地配置文件配置了设备不可用
     *
     * @return
     */
    private static boolean checkCantUseTime(Context context) {
        try {
            // The saved value defaults to "1" when nothing is stored. A missing or non-numeric
            // asset property makes parseLong throw, and the catch then returns true.
            long savedTime = Long.parseLong(PreferenceStore.getInstance().getString("DEVICE_CANT_USE_TIME", "1"));
            long configTime = Long.parseLong(ConfigReader.getInstance().readAssetProperty(context, "cant_use_time"));
            // The asset value wins: a differing value is written back to preferences and used, so
            // the saved copy follows the asset whenever it parses.
            if (savedTime != configTime) {
                PreferenceStore.getInstance().putString("DEVICE_CANT_USE_TIME", String.valueOf(configTime));
                savedTime = configTime;
            }
            // A savedTime of 0 gives false. Any other value at or below 1 gives true, as does a
            // clock at or below 1483200000000 or a clock not yet past savedTime. For example,
            // savedTime 1700000000000 stays true until the clock reaches 1700000000001.
            if (savedTime != 0) {
                if (savedTime <= 1 || System.currentTimeMillis() <= 1483200000000L
                        || System.currentTimeMillis() <= savedTime) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.e(e.toString());
            return true;
        }
        return false;
    }

    /**
     * @param bean
     * @return 0 检查异常/最新版本 1 需要升级 2 强制升级
     */
    public static final int getUpdateStatus(ConfigBean bean) {
        try {
            ConfigBean.UpdateBean newBean = bean.app_update;
            if (newBean != null) {
                String serverVer = newBean.version;
                String force = newBean.forceUpdate;
                // When compareVersion of the server version against the app version is positive,
                // forceUpdate "1" yields 2 and any other value yields 1. A null app_update or
                // version, a non-positive comparison, or any exception yields 0.
                if (serverVer != null && SystemUtil.compareVersion(serverVer, DeviceInfo.getInstance().getAppVersion()) > 0) {
                    if ("1".equals(force)) {
                        return 2;
                    } else {
                        return 1;
                    }
                }
            }
        } catch (Exception ex) {
        }
        return 0;
    }

    public static boolean isDisabledBuild() {
        return false;
    }

    /**
     * 判断进程是否为主进程， 子进程有些逻辑需要过滤掉
     *
     * @return
     */
    public static boolean isMainProcess(Context mContext) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) mContext.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String processName = "";
        // Looks up this pid's name among the running processes. The main process is the one named
        // after the package. An empty name also counts as main, which happens when the manager or
        // its list is unavailable or the pid is not listed.
        if (activityManager != null && activityManager.getRunningAppProcesses() != null) {
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = activityManager.getRunningAppProcesses().iterator();

            while (iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
                if (appProcess.pid == pid) {
                    processName = appProcess.processName;
                    break;
                }
            }
        }

        return processName.equals(mContext.getPackageName()) || StringUtils.isEmpty(processName);
    }

    /**
     * 推送是否打开
     *
     * @return
     */
    public static boolean isPushEnabled() {
        // An unset preference defaults to "1", so push stays on until a disable is confirmed in
        // setPushEnabled.
        return "1".equals(PreferenceStore.getInstance().getString("UMENG_PUSH_ENABLE", "1"));
    }

    public static void setPlayerType(Context context, int level) {
        // Only levels 1 to 3 are accepted; a null context or any other level is ignored. The
        // setting is written only when it differs from the current one.
        if (context != null && (level > 0 && level < 4)) {
            Settings mSettings = new Settings(context.getApplicationContext());
            int levelCurrent = mSettings.getPlayer();
            if (levelCurrent != level) {
                mSettings.setPlayer(level);
            }
        }
    }

    public static void setPushEnabled(boolean enabled) {
        // Disabling needs confirmation. It shows a dialog on the top activity, and only the ensure
        // button turns push off, stores "0" and posts the change. With no top activity nothing
        // happens. Enabling applies at once, with no dialog.
        if (!enabled) {
            AppCompatActivity activity = AppActivityRegistry.getInstance().getTopActivity();
            if (activity != null) {
                new UniversalDialog.Builder(activity.getSupportFragmentManager())
                        .setContentRes(R.string.activity_set_text_push_notice)
                        .setWidth(AutoSizeUtils.mm2px(activity, 1000))
                        .addButton(new UniversalDialog.ButtonConfig()
                                .setTextRes(R.string.cancle)
                                .setRequestFocus(true)
                                .setListener(new UniversalDialog.ButtonClickListener() {
                                    @Override
                                    public void onClick(@androidx.annotation.NonNull UniversalDialog dialog, @androidx.annotation.NonNull View itemView) {

                                    }
                                }))
                        .addButton(new UniversalDialog.ButtonConfig()
                                .setTextRes(R.string.ensure)
                                .setListener(new UniversalDialog.ButtonClickListener() {
                                    @Override
                                    public void onClick(@androidx.annotation.NonNull UniversalDialog dialog, @androidx.annotation.NonNull View itemView) {
                                        AppSettings.getInstance().disablePush(activity);
                                        PreferenceStore.getInstance().putString("UMENG_PUSH_ENABLE", "0");
                                        EventBus.getDefault().post(new EventPushEnableChange(false));
                                    }
                                }))
                        .build().showDialog();
            }
        } else {
            AppSettings.getInstance().enablePush(AppActivityRegistry.getInstance().getTopActivity());
            PreferenceStore.getInstance().putString("UMENG_PUSH_ENABLE", "1");
            EventBus.getDefault().post(new EventPushEnableChange(true));
        }
    }

    public static void setRenderType(Context context, int level) {
        // Applies the same 1 to 3 range and write-only-on-change rule as setPlayerType.
        if (context != null && (level > 0 && level < 4)) {
            Settings mSettings = new Settings(context.getApplicationContext());
            int levelCurrent = mSettings.getRender();
            if (levelCurrent != level) {
                mSettings.setRender(level);
            }
        }
    }

    /**
     * 结束播放数据上报
     *
     * @param musicInfo
     * @param exitType
     */
    private static void trackPlayEnd(MusicListInfoBean.MusicInfo musicInfo, int exitType) {
        // An anonymous LinkedHashMap subclass fills the fields in its initializer, which keeps
        // insertion order. A null musicInfo leaves the map empty, but play_end is still reported.
        TrackManager.getInstance().trackDot(TrackDot.play_end, new LinkedHashMap<TrackConst, Object>() {
            {
                if (null != musicInfo) {
                    put(TrackConst.seriesID, "");
                    put(TrackConst.programID, musicInfo.getSerialNo());
                    // A charge of -1024 is reported as 0, and every other value passes through
                    // unchanged.
                    put(TrackConst.chargeType, musicInfo.getCharge() == -1024 ? 0 : musicInfo.getCharge());
                    put(TrackConst.resolution, musicInfo.getHd());
                    put(TrackConst.movieLength, PlayerManager.getInstance().getDuration());//时长
                    put(TrackConst.location, PlayerManager.getInstance().getPlayProgress());
                    put(TrackConst.endType, exitType);
                    put(TrackConst.playID, PlayerManager.getInstance().getPlayingId());
                }
            }
        });
    }
}
