/* Stand-in for the host app's ctrip.android.basebusiness.permission.PermissionsDispatcher (not part of this module): checkPermissions reports granted permissions at once and otherwise asks the caller to request them (rationale); requestPermissions asks Android, whose answer comes to the activity's onRequestPermissionsResult. */
package ctrip.android.basebusiness.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionsDispatcher {

    public static void checkPermissions(Activity activity, int requestCode, PermissionListener listener, String... permissions) {
        if (listener == null) {
            return;
        }
        if (activity == null || permissions == null || permissions.length == 0) {
            listener.onPermissionsError(requestCode, new int[0], "no activity or permissions", permissions);
            return;
        }
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!PermissionUtils.hasSelfPermissions(activity, permission)) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            int[] grants = new int[permissions.length];
            Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
            listener.onPermissionsGranted(requestCode, grants, permissions);
        } else {
            listener.onShowRequestPermissionRationale(requestCode, false, denied.toArray(new String[0]));
        }
    }

    public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
        if (activity != null && permissions != null && permissions.length > 0) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }
}
