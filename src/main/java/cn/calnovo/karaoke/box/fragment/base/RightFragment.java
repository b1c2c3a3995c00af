/*
 * Fragment base that asks the system only for the permissions not yet held and reports the outcome
 * through two overridable hooks. requestPermissions2 filters the given permissions down to the
 * denied ones. If none remain it calls onPermissionsGranted at once; otherwise it issues a system
 * request with code 100. onRequestPermissionsResult then routes the answer to onPermissionsGranted
 * or onPermissionsDenied.
 */
package cn.calnovo.karaoke.box.fragment.base;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限相关
 */
public class RightFragment extends RxLifecycleFragment{
    /**
     * 申请权限
     */
    protected void requestPermissions2(String... permissions) {
        List<String> deniedList = filterPermissionsByStatus(PackageManager.PERMISSION_DENIED, permissions);
        if (deniedList.isEmpty()) {
            onPermissionsGranted();
        } else {
            // Request code 100 must match the check in onRequestPermissionsResult, which ignores
            // results carrying any other code.
            requestPermissions(deniedList.toArray(new String[deniedList.size()]), 100);
        }
    }

    protected void onPermissionsGranted() {
    }

    protected void onPermissionsDenied(String[] permissions, int[] grantResults) {
    }

    /**
     * Keeps, in input order, the permissions whose current check result equals status.
     */
    protected List<String> filterPermissionsByStatus(int status, String... permissions) {
        List<String> result = new ArrayList<>();
        for (String permission : permissions) {
            if (PermissionChecker.checkSelfPermission(this.getContext(), permission) == status) {
                result.add(permission);
            }
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            boolean permissionDenied = false;
            // One non-granted entry marks the whole request as denied; an empty grantResults array
            // falls through to onPermissionsGranted.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionDenied = true;
                    break;
                }
            }

            if (permissionDenied) {
                onPermissionsDenied(permissions, grantResults);
            } else {
                onPermissionsGranted();
            }
        }
    }
}
