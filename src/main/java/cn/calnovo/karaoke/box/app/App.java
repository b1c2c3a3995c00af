package cn.calnovo.karaoke.box.app;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.calnovo.karaoke.box.service.MainService;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.utils.APPUtils;
import cn.calnovo.karaoke.box.utils.DeviceInfo;
import cn.calnovo.karaoke.box.utils.LogWriter;
import cn.calnovo.karaoke.box.utils.TimeUtils;
import cn.calnovo.karaoke.box.utils.dongle.MicDongleManager;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;

import common.net.http.client.HttpManager;

/**
 * The application: sets up, in the main process, what the rest of the app reads without setting
 * up itself (database, preferences, device identity, HTTP client, start time, log file), and keeps
 * the network state that MainService reports.
 */
public class App extends Application {
    private static App instance;
    private volatile MainService.NetworkInfoExt networkInfo;
    /**
     * Songs play from a local file when there is one; nothing asks for the online URL first.
     */
    private boolean onlineFirst = false;

    public static App getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The app's Logger calls reach logcat only through an adapter.
        Logger.addLogAdapter(new AndroidLogAdapter());
        if (!APPUtils.isMainProcess(this)) {
            return;
        }
        FlowManager.init(new FlowConfig.Builder(this).build());
        PreferenceStore.init(this);
        // Reads the channel first, then the identity, so BaseActivity's channel checks find it set;
        // like the splash's later read, a failing identity read is only logged.
        try {
            DeviceInfo.getInstance().initialize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpManager.getInstance().init(this);
        TimeUtils.getInstance().start();
        LogWriter.getInstance().init(this);
        MicDongleManager.getInstance().init(this);
    }

    public boolean isOnlineFirst() {
        return onlineFirst;
    }

    public void setNetworkInfo(MainService.NetworkInfoExt networkInfo) {
        this.networkInfo = networkInfo;
    }

    /**
     * Whether the network was available at MainService's last check; before any check, whether a
     * network is connected.
     */
    public boolean isNetworkAvailable() {
        MainService.NetworkInfoExt info = networkInfo;
        if (info == null) {
            return isNetworkConnected();
        }
        return info.isAvailable();
    }

    public boolean isNetworkConnected() {
        MainService.NetworkInfoExt info = networkInfo;
        NetworkInfo networkInfo = info != null ? info.getInfo() : activeNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private NetworkInfo activeNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
