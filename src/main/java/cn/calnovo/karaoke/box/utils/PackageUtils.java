/*
 * Reports whether a package is installed by asking PackageManager for its info and treating
 * NameNotFoundException as absent; null or empty names return false without a lookup.
 */
package cn.calnovo.karaoke.box.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) return false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
