/*
 * Forwards runtime permission requests and checks to the permission helper from CTIMHelperHolder.
 * Only the callback-based requestPermissions checks for a missing helper, in which case it does
 * nothing. The other three methods call the helper directly, and hasSelfPermissions returns its
 * answer unchanged.
 */
package ctrip.android.imkit.utils;

import android.app.Activity;
import android.content.Context;

import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imbridge.callback.CTIMPermissionCallback;
import ctrip.android.imbridge.callback.CTIMPermissionListener;
import ctrip.android.imbridge.helper.CTIMPermissionHelper;

public class IMPermissionUtils {

    /**
     * showRepuest and the callback pass through unchanged; the helper decides what the flag shows
     * and when the callback fires.
     */
    public static void requestPermissions(Activity activity, String[] permissions, boolean showRepuest, CTIMPermissionCallback callback) {
        CTIMPermissionHelper helper = CTIMHelperHolder.getPermissionHelper();
        if (helper != null) {
            helper.requestPermissions(activity, permissions, showRepuest, callback);
        }
    }

    /**
     * Permissions come last as varargs, so callers list them after the listener, and requestCode
     * goes to the helper as given.
     */
    public static void checkPermissions(Activity activity, int requestCode, CTIMPermissionListener permissionListener, String... permissions) {
        CTIMPermissionHelper helper = CTIMHelperHolder.getPermissionHelper();
        helper.checkAndRequestPermissions(activity, requestCode, permissionListener, permissions);
    }

    public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
        CTIMPermissionHelper helper = CTIMHelperHolder.getPermissionHelper();
        helper.requestPermissions(activity, requestCode, permissions);
    }

    public static boolean hasSelfPermissions(Context context, String... permissions) {
        CTIMPermissionHelper helper = CTIMHelperHolder.getPermissionHelper();
        return helper.hasSelfPermissions(context, permissions);
    }
}
