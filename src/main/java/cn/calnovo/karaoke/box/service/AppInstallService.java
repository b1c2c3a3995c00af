/*
 * Installs an APK on the IntentService worker thread in two passes. install() starts
 * ACTION_INSTALL, which streams the file into a PackageInstaller session and commits it with a
 * PendingIntent that points back at this same service. The system then delivers ACTION_RESULT with
 * a status, which becomes an EventInstallState on the EventBus or opens the system's confirmation
 * screen. The package name travels in both intents so that the result can name it.
 */
package cn.calnovo.karaoke.box.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.orhanobut.logger.Logger;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import cn.calnovo.karaoke.box.model.event.EventInstallState;

/**
 * Installs a downloaded APK through the system's PackageInstaller and reports the outcome as an
 * EventInstallState: the package's install action on success, "PACKAGE_INSTALL_FAIL" or
 * "PACKAGE_INSTALL_FAIL_STORAGE" on failure. The system asks the user to confirm when it must.
 */
public class AppInstallService extends IntentService {
    private static final String ACTION_INSTALL = "cn.calnovo.karaoke.box.action.INSTALL";
    private static final String ACTION_RESULT = "cn.calnovo.karaoke.box.action.INSTALL_RESULT";
    private static final String EXTRA_APK = "apk";
    private static final String EXTRA_PACKAGE = "package";

    public AppInstallService() {
        super("AppInstallService");
    }

    public static void install(Context context, String apkPath, String packageName) {
        Intent intent = new Intent(context, AppInstallService.class);
        intent.setAction(ACTION_INSTALL);
        intent.putExtra(EXTRA_APK, apkPath);
        intent.putExtra(EXTRA_PACKAGE, packageName);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String packageName = intent.getStringExtra(EXTRA_PACKAGE);
        if (ACTION_INSTALL.equals(intent.getAction())) {
            try {
                // A missing apk extra makes the File constructor throw NullPointerException. The
                // catch below reports that as a plain install failure.
                commitSession(new File(intent.getStringExtra(EXTRA_APK)), packageName);
            } catch (Exception e) {
                Logger.e("AppInstallService: " + e);
                // An error whose message contains ENOSPC is reported as the storage failure; any
                // other error is reported as the general failure.
                post(isNoSpace(e) ? "android.intent.action.PACKAGE_INSTALL_FAIL_STORAGE" : "android.intent.action.PACKAGE_INSTALL_FAIL", packageName);
            }
        } else if (ACTION_RESULT.equals(intent.getAction())) {
            // A result with no status counts as a failure.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            // The app is not installed yet. The system returns an activity intent that asks the
            // user to confirm, and starting it from a service needs FLAG_ACTIVITY_NEW_TASK. The
            // final status arrives later as another ACTION_RESULT.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(confirm);
                }
            } else if (status == PackageInstaller.STATUS_SUCCESS) {
                // Every success is posted as ACTION_PACKAGE_REPLACED, including a first install.
                post(Intent.ACTION_PACKAGE_REPLACED, packageName);
            } else if (status == PackageInstaller.STATUS_FAILURE_STORAGE) {
                post("android.intent.action.PACKAGE_INSTALL_FAIL_STORAGE", packageName);
            } else {
                post("android.intent.action.PACKAGE_INSTALL_FAIL", packageName);
            }
        }
    }

    private void commitSession(File apk, String packageName) throws Exception {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        // MODE_FULL_INSTALL installs the whole app from this one APK. The package name tells the
        // session which package is expected.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                // Flushes the written bytes to disk before the stream closes and the session is
                // committed.
                session.fsync(out);
            }
            Intent result = new Intent(this, AppInstallService.class);
            result.setAction(ACTION_RESULT);
            result.putExtra(EXTRA_PACKAGE, packageName);
            // The session id is used as the request code, so each install gets its own
            // PendingIntent rather than updating another session's. From API 31 mutability must be
            // declared, and the intent has to be mutable so the installer can add its status
            // extras.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            session.commit(PendingIntent.getService(this, sessionId, result, flags).getIntentSender());
        } catch (Exception e) {
            // Abandoning releases the session and its written bytes. The error is then rethrown to
            // onHandleIntent, which reports it.
            installer.abandonSession(sessionId);
            throw e;
        }
    }

    private static boolean isNoSpace(Exception e) {
        // ENOSPC is the POSIX name of the no-space-left-on-device error, as it may appear in an
        // I/O exception's message.
        return e.getMessage() != null && e.getMessage().contains("ENOSPC");
    }

    private static void post(String state, String packageName) {
        EventBus.getDefault().post(new EventInstallState(state, packageName));
    }
}
