/*
 * Shows the update offer passed in the launching intent's "update" extra, downloads the APK
 * through the shared FileDownloader, checks its MD5 and hands it to AppInstallService. Download
 * and install results arrive as EventBus events on the main thread: download events drive the
 * progress views and the digest check, and install events either relaunch the app or fall back to
 * the failure screen. The screen has three states (offer, downloading, failed), set by
 * bindUpdateInfo, showDownloadingState and showDownloadFailed. With forceUpdate "1", back is
 * ignored and the next-time button ends the whole process instead of closing the screen.
 * installStarted links startInstall to onResume, so returning here mid-install counts as a
 * failure.
 */
package cn.calnovo.karaoke.box.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.calnovo.karaoke.box.R;
import cn.calnovo.karaoke.box.activity.base.BaseActivity;
import cn.calnovo.karaoke.box.app.AppActivityRegistry;
import cn.calnovo.karaoke.box.core.BoxManager;
import cn.calnovo.karaoke.box.dialog.TipDialog;
import cn.calnovo.karaoke.box.downloader.DownloadType;
import cn.calnovo.karaoke.box.databinding.FragmentUpgradeBinding;
import cn.calnovo.karaoke.box.downloader.FileDownloader;
import cn.calnovo.karaoke.box.model.event.EventDownloadSync;
import cn.calnovo.karaoke.box.model.event.EventInstallState;
import cn.calnovo.karaoke.box.model.net.ConfigBean;
import cn.calnovo.karaoke.box.service.AppInstallService;
import cn.calnovo.karaoke.box.service.MainService;
import cn.calnovo.karaoke.box.utils.APPUtils;
import cn.calnovo.karaoke.box.utils.AppStateHelper;
import cn.calnovo.karaoke.box.utils.StorageUtils;

import com.alibaba.fastjson.JSON;
import com.calnovo.sdk.push.MPushAgent;
import com.calnovo.sdk.util.AppUtils;
import com.calnovo.sdk.util.FileUtils;
import com.calnovo.sdk.util.DigestUtils;
import com.calnovo.sdk.util.NetworkUtil;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.utils.kotlin.ConfigInfoUtil;
import com.calnovo.sdk.util.StringUtils;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpgradeActivity extends BaseActivity<FragmentUpgradeBinding> {
    @BindView(R.id.act_upgrade_content)
    TextView mContentTV;
    @BindView(R.id.act_upgrade_status_change_tv)
    TextView mUpdateStatusTV;
    @BindView(R.id.act_upgrade_net_latest_version)
    TextView mVersionTV;
    @BindView(R.id.act_upgrade_update_nexttime)
    TextView mUpdateNextBtn;
    @BindView(R.id.act_upgrade_status_update_ok)
    TextView mUpdateNowBtn;
    @BindView(R.id.act_upgrade_update_cancle)
    TextView mUpdateCancleBtn;
    @BindView(R.id.act_upgrade_download_functionbar)
    LinearLayout mDownloadLayout;
    @BindView(R.id.tip_progress)
    ProgressBar mDownProgressPb;
    @BindView(R.id.act_upgrade_download_nowfilesize_totalsize)
    TextView mDownFileSizeTv;
    @BindView(R.id.act_upgrade_download_progress)
    TextView mDownProgressTv;

    /**
     * The one id used to start, cancel and recognise this download, so cancel calls and incoming
     * progress events refer to the same request.
     */
    private final String updateTag = "CalnoVo_update";

    /**
     * Set once in onCreate from the intent's "update" extra; read by every state change, button
     * and event handler below.
     */
    private ConfigBean.UpdateBean updateInfo = null;
    /**
     * Assigned by startDownload before any download or install starts; both installIfMd5Matches
     * and startInstall read the path from here.
     */
    private File apkFile = null;
    /**
     * True from startInstall until a failure is handled; if the activity resumes while it is still
     * true, onResume reports the install as failed.
     */
    private boolean installStarted;

    @Override
    protected FragmentUpgradeBinding inflateBinding(@NonNull LayoutInflater inflater) {
        return FragmentUpgradeBinding.inflate(inflater);
    }

    @Override
    public boolean needsEventBus() {
        return true;
    }

    /**
     * The update screen opens no pages of its own; one opened here would lie over its content.
     */
    @Override
    protected int getContainerId() {
        return android.R.id.content;
    }

    /**
     * 退出APP
     */
    private void exitApp() {
        // A forced update gives no way to keep using the old version: push, both services, the box
        // manager and every registered activity are shut down before the process is killed. An
        // optional update just closes this screen with RESULT_OK.
        if ("1".equals(updateInfo.forceUpdate)) {
            APPUtils.exitApp(this);
            MPushAgent.getInstance(this).shutdown();
            stopService(new Intent(this, MainService.class));
            stopService(new Intent(this, AppInstallService.class));
            BoxManager.getInstance().release();
            AppActivityRegistry.getInstance().finishAll();
            Process.killProcess(Process.myPid());    //获取PID
            System.exit(0);
        } else {
            finishWithResult();
        }
    }

    /**
     * Checks run in order (network, storage, path containment, reuse of an existing file), and
     * only then is a download queued; each early exit leaves the screen in a usable state.
     */
    private void startDownload() {
        if (!NetworkUtil.isConnected(this)) {
            showDownloadFailed();
            return;
        }

        if (!StorageUtils.isSdCardMounted()) {
            TipDialog.getInstance().show(this, R.string.toast_tip_no_sd);
            return;
        }
        String updateDir = FileUtils.getStoragePath(this, "/AcmeBox/update/");
        // For version "2.1" this gives updateDir + "Acme2.1.apk"; the version text goes into the
        // path unchanged, hence the containment check below.
        String savePath = updateDir + "Acme" + updateInfo.version + ".apk";

        apkFile = new File(savePath);
        // A version containing "../" or a separator could resolve outside the update folder; such
        // a path is refused as a failed download.
        if (!isInsideDir(apkFile, updateDir)) {
            showDownloadFailed();
            return;
        }
        // A file from an earlier run is reused only if its MD5 matches, compared in either case;
        // the progress views are forced to 100% and the install starts without downloading.
        if (apkFile.exists()) {
            String md5hex = DigestUtils.fileMd5(savePath);
            if (updateInfo.fileMd5.equalsIgnoreCase(md5hex)) {
                showDownloadingState();
                mDownProgressPb.setProgress(100);
                mDownFileSizeTv.setText(formatProgress(100, updateInfo.fileSize));
                mDownProgressTv.setText(getString(R.string.act_upgrade_update_tv_progrcess, "100%"));
                startInstall();
                return;
            } else {
                // A mismatched file, such as a partial download, is removed so the new download
                // writes a fresh copy.
                apkFile.delete();
            }
        }

        if (!apkFile.getParentFile().exists()) {
            apkFile.getParentFile().mkdirs();
        }

        // Any earlier request under the same tag is cancelled first, so only one download reports
        // events for updateTag.
        if (FileDownloader.getInstance().isCached(updateTag)) {
            FileDownloader.getInstance().cancel(updateTag);//移除该下载
        }
        FileDownloader.getInstance().buildPath(updateInfo.downloadAddress, savePath, updateTag);
        showDownloadingState();
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. The separator is appended so a
     * sibling folder with the same prefix fails: with base "/s/AcmeBox/update",
     * "/s/AcmeBox/update/Acme2.apk" passes but "/s/AcmeBox/updateX/a.apk" does not. Any
     * IOException counts as outside.
     */
    private static boolean isInsideDir(File file, String dir) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void showDownloadingState() {
        mContentTV.setVisibility(View.GONE);
        mVersionTV.setVisibility(View.GONE);
        mDownloadLayout.setVisibility(View.VISIBLE);
        mDownProgressPb.setVisibility(View.VISIBLE);
        // Progress always restarts at 0 here; the reuse branch in startDownload overwrites it with
        // 100 afterwards.
        mDownProgressPb.setProgress(0);
        mUpdateStatusTV.setText(R.string.act_upgrade_updating_uploading);
        mDownFileSizeTv.setText(formatProgress(0, updateInfo.fileSize));
        mDownProgressTv.setText(getString(R.string.act_upgrade_update_tv_progrcess, "0%"));

        mUpdateNowBtn.setVisibility(View.GONE);
        mUpdateNextBtn.setVisibility(View.GONE);
        // Optional updates get a focused cancel button; forced ones show no button while
        // downloading.
        if (!"1".equals(updateInfo.forceUpdate)) {//不强制更新则有取消按钮
            mUpdateCancleBtn.setVisibility(View.VISIBLE);
            mUpdateCancleBtn.requestFocus();
        }
    }

    private void showDownloadFailed() {
        mUpdateStatusTV.setText(R.string.act_upgrade_update_faile);
        mDownloadLayout.setVisibility(View.GONE);
        mContentTV.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(updateInfo.remark)) {
            mContentTV.setText(updateInfo.remark);
        }
        mUpdateCancleBtn.setVisibility(View.GONE);
        mUpdateNextBtn.setVisibility(View.VISIBLE);
        // The update-now button is relabelled as a retry; pressing it runs startDownload again
        // from the start.
        mUpdateNowBtn.setText(R.string.act_upgrade_update_again);
        mUpdateNowBtn.setVisibility(View.VISIBLE);
        mUpdateNowBtn.requestFocus();
    }

    private void startInstall() {
        // Set before the service call so a resume triggered by the install itself already sees it.
        installStarted = true;
        AppInstallService.install(this, apkFile.getAbsolutePath(), getPackageName());
    }

    private void handleInstallFailure() {
        installStarted = false;
        showToast(R.string.act_upgrade_update_failed_toast);
        showDownloadFailed();
    }

    private void onInstallSuccess() {
        mContentTV.setText(getString(R.string.upgrade_install_suc));
        if (AppUtils.isAppForeground(this)) {
            showToast(R.string.upgrade_install_sucrestar);
        }
        // The downloaded APKs are removed once installed, then the app is relaunched by its own
        // launch intent before this process is killed; the launch must come first, since nothing
        // runs after killProcess.
        FileUtils.deleteDir(FileUtils.getStoragePath(this, "/AcmeBox/update/"));
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    /**
     * The MD5 hex digits are compared in either case, as in startDownload. A missing file or a
     * null digest counts as a failed download.
     */
    private void installIfMd5Matches(String expectedMd5) {
        if (apkFile != null && apkFile.exists()) {
            String md5hex = DigestUtils.fileMd5(apkFile.getAbsolutePath());
            if (md5hex != null && md5hex.equalsIgnoreCase(expectedMd5)) {
                startInstall();
                return;
            }
        }
        showToast(R.string.downloadfail);
        showDownloadFailed();
    }

    /**
     * 绑定界面数据
     */
    private void bindUpdateInfo() {
        if (updateInfo == null)
            return;
        if (!TextUtils.isEmpty(updateInfo.remark)) {
            mContentTV.setText(updateInfo.remark);
        }
        if (!TextUtils.isEmpty(updateInfo.version)) {
            mVersionTV.setText(updateInfo.version);
        }
        if ("1".equals(updateInfo.forceUpdate)) {
            mUpdateNextBtn.setText(R.string.btn_set_exit_app);
        }
    }

    private void finishWithResult() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * 下载进度格式化
     */
    public String formatProgress(int progress, long total) {
        String result;
        String totalFileSizeStr = Formatter.formatFileSize(UpgradeActivity.this, total);
        if (progress >= 100) {
            result = totalFileSizeStr;
        } else {
            result = Formatter.formatFileSize(UpgradeActivity.this, (total / 100) * progress);
            if (progress == 0) {
                result = "0.00MB";
            }
        }
        result = result + "/" + totalFileSizeStr;
        return result;
    }

    /*******************
     * Eventbus订阅
     ********/
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventDownloadSync(EventDownloadSync event) {
        // Only file downloads with this screen's tag are handled; events for other downloads pass
        // through untouched.
        if (event.mDownloadType == DownloadType.FILE && event.id.equals(updateTag)) {
            // Status 2 only refreshes progress, 3 refreshes it and then verifies the file, -1
            // shows the failure screen, and any other value is ignored.
            switch (event.downStatus) {
                case 2:
                    mDownProgressPb.setProgress(event.getDownProgress());
                    mDownFileSizeTv.setText(formatProgress(event.getDownProgress(), updateInfo.fileSize));
                    mDownProgressTv.setText(getString(R.string.act_upgrade_update_tv_progrcess, event.getDownProgress() + "%"));
                    break;
                case 3:
                    mDownProgressPb.setProgress(event.getDownProgress());
                    mDownFileSizeTv.setText(formatProgress(event.getDownProgress(), updateInfo.fileSize));
                    mDownProgressTv.setText(getString(R.string.act_upgrade_update_tv_progrcess, event.getDownProgress() + "%"));
                    ConfigBean.UpdateBean update = null;
                    // The expected digest comes from updateInfo when the app state is 7; otherwise
                    // it is reread from the stored config JSON, choosing app_update or rom_update
                    // by updateInfo.isAppUpdate.
                    if (updateInfo != null && AppStateHelper.getInstance().getState() == 7) {
                        update = updateInfo;
                    } else {
                        String configJsonStr = PreferenceStore.getInstance().getString(ConfigInfoUtil.KEY_CONFIG, "");
                        // No stored config means no digest to check against; the break leaves the
                        // switch before installIfMd5Matches runs.
                        if (!StringUtils.isNotEmpty(configJsonStr)) {
                            showToast(R.string.downloadfail);
                            showDownloadFailed();
                            break;
                        }
                        ConfigBean config = JSON.parseObject(configJsonStr, ConfigBean.class);
                        update = updateInfo.isAppUpdate ? config.app_update : config.rom_update;
                    }
                    installIfMd5Matches(update.fileMd5);
                    break;
                case -1:
                    showToast(R.string.downloadfail);
                    showDownloadFailed();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventInstallState(EventInstallState event) {

        // Install events for other packages are ignored.
        if (getPackageName().equals(event.packageName)) {

            switch (event.state) {
                // Any of these four actions counts as the new version being in place, which
                // restarts the app.
                case Intent.ACTION_PACKAGE_INSTALL:
                case Intent.ACTION_PACKAGE_ADDED:
                case Intent.ACTION_PACKAGE_CHANGED:
                case Intent.ACTION_PACKAGE_REPLACED:
                    onInstallSuccess();
                    break;
                case "android.intent.action.PACKAGE_INSTALL_FAIL":
                    handleInstallFailure();
                    break;
                // A storage failure only shows a toast and leaves installStarted set, so the next
                // onResume turns it into the failure screen.
                case "android.intent.action.PACKAGE_INSTALL_FAIL_STORAGE":
                    showToast(R.string.act_upgrade_installzone_notfull);
                    break;
            }

        }

    }

    @Override
    public void onBackPressed() {
        // The system back key goes through the same rule as onBackKeyPressed.
        onBackKeyPressed();
    }

    /**
     * Always reports the key as handled. A forced update ignores it; otherwise any running
     * download is cancelled before the screen closes.
     */
    public boolean onBackKeyPressed() {
        if (updateInfo != null && "1".equals(updateInfo.forceUpdate)) {
            return true;
        }
        if (FileDownloader.getInstance().isCached(updateTag)) {
            FileDownloader.getInstance().cancel(updateTag);
        }
        finishWithResult();
        return true;
    }

    @OnClick({R.id.act_upgrade_update_nexttime, R.id.act_upgrade_status_update_ok,
            R.id.act_upgrade_update_cancle})
    public void onClickMethod(View v) {
        switch (v.getId()) {
            case R.id.act_upgrade_update_nexttime:
                exitApp();
                break;
            case R.id.act_upgrade_status_update_ok:
                startDownload();
                break;
            case R.id.act_upgrade_update_cancle:
                if (FileDownloader.getInstance().isCached(updateTag)) {
                    FileDownloader.getInstance().cancel(updateTag);
                }
                // Cancelling a forced update returns to the failure screen, where retry is
                // offered; an optional one closes the screen through exitApp.
                if ("1".equals(updateInfo.forceUpdate)) {
                    showDownloadFailed();
                } else {
                    exitApp();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        // With no extras, updateInfo stays null and bindUpdateInfo leaves the layout's default
        // texts.
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            updateInfo = bundle.getParcelable("update");
        }
        bindUpdateInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back here while an install is marked as started means it did not finish, so the
        // failure screen is shown.
        if (installStarted) {
            handleInstallFailure();
        }
    }

}
