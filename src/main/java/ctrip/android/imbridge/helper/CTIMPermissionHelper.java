/*
 * Abstract permission bridge built on an Activity: checkAndRequestPermissions reports through
 * CTIMPermissionListener under a request code, hasSelfPermissions returns a boolean directly, and
 * the array-based requestPermissions reports through CTIMPermissionCallback instead.
 */
package ctrip.android.imbridge.helper;

import android.app.Activity;
import android.content.Context;

import ctrip.android.imbridge.callback.CTIMPermissionCallback;
import ctrip.android.imbridge.callback.CTIMPermissionListener;

/**
 * Check and request permissions based on Activity
 */
public abstract class CTIMPermissionHelper {

    public abstract void checkAndRequestPermissions(Activity activity, int requestCode, CTIMPermissionListener permissionListener, String... permissions);

    /**
     * No listener or callback is passed here, unlike the other request methods.
     */
    public abstract void requestPermissions(Activity activity, int requestCode, String... permissions);

    public abstract boolean hasSelfPermissions(Context context, String... permissions);

    public abstract void requestPermissions(Activity activity, String[] permissions, boolean isCalledForSinglePermission, CTIMPermissionCallback callback);
}
