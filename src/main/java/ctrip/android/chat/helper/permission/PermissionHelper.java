/*
 * Routes the IM bridge's permission requests into the host app's permission library and translates
 * the answers back into bridge types. The callback-based request converts each host
 * permission-result array into a bridge array of the same length. The listener-based check
 * forwards each of the four outcomes unchanged, and the plain request and the self-permission
 * check just delegate. Every forwarding step does nothing when the bridge callback or listener is
 * null.
 */
package ctrip.android.chat.helper.permission;

import android.app.Activity;
import android.content.Context;

import ctrip.android.basebusiness.permission.CTPermissionHelper;
import ctrip.android.basebusiness.permission.PermissionListener;
import ctrip.android.basebusiness.permission.PermissionUtils;
import ctrip.android.basebusiness.permission.PermissionsDispatcher;
import ctrip.android.imbridge.callback.CTIMPermissionCallback;
import ctrip.android.imbridge.callback.CTIMPermissionListener;
import ctrip.android.imbridge.helper.CTIMPermissionHelper;
import ctrip.android.imbridge.model.permission.CTIMPermissionResult;

public class PermissionHelper extends CTIMPermissionHelper {
    @Override
    public void requestPermissions(Activity activity, String[] permissions, boolean isCalledForSinglePermission, final CTIMPermissionCallback ctimPermissionCallback) {
        CTPermissionHelper.requestPermissions(activity, permissions, isCalledForSinglePermission, new CTPermissionHelper.CTPermissionCallback() {
            @Override
            public void onPermissionCallback(String[] permissions, CTPermissionHelper.PermissionResult[] permissionResults) {
                // The conversion keeps positions: results [r0, null, r2] become [c0, null, c2],
                // each built from the grant result and the forever-denied flag, and a null results
                // array stays null rather than becoming empty.
                CTIMPermissionResult[] resultArr = null;
                if (null != permissionResults) {
                    resultArr = new CTIMPermissionResult[permissionResults.length];
                }
                // Because the null check sits in the loop condition, the loop never runs on a null
                // array, so resultArr is written only when it was allocated above.
                for (int i = 0; null != permissionResults && i < permissionResults.length; i++) {
                    CTPermissionHelper.PermissionResult result = permissionResults[i];
                    if (null != result) {
                        resultArr[i] = new CTIMPermissionResult(result.grantResult, result.foreverDenied);
                    }
                }
                if (null != ctimPermissionCallback) {
                    ctimPermissionCallback.onPermissionCallback(permissions, resultArr);
                }
            }

            @Override
            public void onPermissionsError(String reason, String[] permissions, CTPermissionHelper.PermissionResult[] permissionResults) {
                // The error path uses the same index-preserving conversion as the success path and
                // passes the host's reason string through untouched.
                CTIMPermissionResult[] resultArr = null;
                if (null != permissionResults) {
                    resultArr = new CTIMPermissionResult[permissionResults.length];
                }
                for (int i = 0; null != permissionResults && i < permissionResults.length; i++) {
                    CTPermissionHelper.PermissionResult result = permissionResults[i];
                    if (null != result) {
                        resultArr[i] = new CTIMPermissionResult(result.grantResult, result.foreverDenied);
                    }
                }
                if (null != ctimPermissionCallback) {
                    ctimPermissionCallback.onPermissionsError(reason, permissions, resultArr);
                }
            }
        });
    }

    @Override
    public void checkAndRequestPermissions(Activity activity, int requestCode, final CTIMPermissionListener ctimPermissionListener, String... permissions) {
        // Each listener method passes the request code, grant array and permission names straight
        // through, so the caller matches replies by the requestCode it supplied.
        PermissionsDispatcher.checkPermissions(activity, requestCode, new PermissionListener() {
            @Override
            public void onPermissionsGranted(int requestCode, int[] grantResults, String... permissions) {
                if (null != ctimPermissionListener) {
                    ctimPermissionListener.onPermissionsGranted(requestCode, grantResults, permissions);
                }
            }

            @Override
            public void onPermissionsDenied(int requestCode, int[] grantResults, String... permissions) {
                if (null != ctimPermissionListener) {
                    ctimPermissionListener.onPermissionsDenied(requestCode, grantResults, permissions);
                }
            }

            @Override
            public void onShowRequestPermissionRationale(int requestCode, boolean isForeverDenied, String... permissions) {
                if (null != ctimPermissionListener) {
                    ctimPermissionListener.onShowRequestPermissionRationale(requestCode, isForeverDenied, permissions);
                }
            }

            @Override
            public void onPermissionsError(int requestCode, int[] grants, String errorMsg, String... permissions) {
                if (null != ctimPermissionListener) {
                    ctimPermissionListener.onPermissionsError(requestCode, grants, errorMsg, permissions);
                }
            }
        }, permissions);
    }

    /**
     * Unlike the other request methods, this one attaches no callback, so the call itself gives
     * the caller no result.
     */
    @Override
    public void requestPermissions(Activity activity, int requestCode, String... permissions) {
        PermissionsDispatcher.requestPermissions(activity, requestCode, permissions);
    }

    /**
     * Returns the host utility's answer for the given permissions directly and requests nothing.
     */
    @Override
    public boolean hasSelfPermissions(Context context, String... permissions) {
        return PermissionUtils.hasSelfPermissions(context, permissions);
    }
}
