/*
 * Reports permission request outcomes as keys paired with per-permission results.
 */
package ctrip.android.imbridge.callback;

import ctrip.android.imbridge.model.permission.CTIMPermissionResult;

public interface CTIMPermissionCallback {
    /**
     * Failure variant that adds a reason text.
     */
    public void onPermissionsError(String reason, String[] requestKey, CTIMPermissionResult[] imPermissionResult);

    public void onPermissionCallback(String[] requestKey, CTIMPermissionResult[] imPermissionResult);
}
