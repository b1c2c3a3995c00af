/*
 * Holds one static context that init sets. Every read and write opens the private preferences file
 * through that context, so init must run before getString, putString or remove. Writes use apply,
 * so they return before the change reaches disk.
 */
package cn.calnovo.karaoke.box.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one string key/value store, kept in SharedPreferences. App.onCreate hands it the
 * application context before anything reads it.
 */
public class PreferenceStore {
    private static final String FILE_NAME = "calnovo_box_preferences";
    private static final PreferenceStore INSTANCE = new PreferenceStore();
    private static Context context;

    private PreferenceStore() {
    }

    public static void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
    }

    public static PreferenceStore getInstance() {
        return INSTANCE;
    }

    private SharedPreferences preferences() {
        // The file is looked up on every call, and nothing is cached here. Without an earlier
        // init, context is null and this call throws.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences().edit().remove(key).apply();
    }
}
