package cn.calnovo.karaoke.box.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open activities in start order. BaseActivity registers itself in onCreate and leaves in
 * onDestroy; the last one registered is the top.
 */
public class AppActivityRegistry {
    private static final AppActivityRegistry INSTANCE = new AppActivityRegistry();
    private final List<AppCompatActivity> activities = new ArrayList<>();
    private Context appContext;

    private AppActivityRegistry() {
    }

    public static AppActivityRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void register(AppCompatActivity activity) {
        appContext = activity.getApplicationContext();
        activities.remove(activity);
        activities.add(activity);
    }

    public synchronized void unregister(Activity activity) {
        activities.remove(activity);
    }

    /**
     * The most recently started activity still open, or null.
     */
    public synchronized AppCompatActivity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public synchronized void finishAll() {
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    /**
     * Brings the app's task to the front: the top activity if one is open, else the launcher
     * activity.
     */
    public void bringToFront() {
        AppCompatActivity top = getTopActivity();
        Intent intent;
        Context context;
        if (top != null) {
            context = top;
            intent = new Intent(top, top.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else {
            context = appContext;
            if (context == null) return;
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent == null) return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
