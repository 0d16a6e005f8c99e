package ctrip.android.imkit.permission;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Asks the system for permissions; the answer comes back in the activity's
 * onRequestPermissionsResult with the given request code.
 */
public class PermissionsDispatcher {

    public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
        if (activity == null || permissions == null || permissions.length == 0) {
            return;
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
