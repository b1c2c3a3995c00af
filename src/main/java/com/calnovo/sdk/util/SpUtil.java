/*
 * Saves a single value as a string under a key in a private SharedPreferences file, through one
 * shared instance.
 */
package com.calnovo.sdk.util;

import android.content.Context;

/**
 * Writes a value into a named SharedPreferences file.
 */
public final class SpUtil {
    private static final SpUtil INSTANCE = new SpUtil();

    public static SpUtil getInstance() {
        return INSTANCE;
    }

    public void put(Context context, String file, String key, Object value) {
        // Stores String.valueOf(value), so null is saved as "null". apply() writes to disk
        // asynchronously.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, String.valueOf(value)).apply();
    }
}
