package com.calnovo.sdk.util;

import android.content.Context;

/**
 * Looks up a resource id by name.
 */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    public static int getIdentifier(Context context, String packageName, String name, String type) {
        return context.getResources().getIdentifier(name, type, packageName);
    }
}
