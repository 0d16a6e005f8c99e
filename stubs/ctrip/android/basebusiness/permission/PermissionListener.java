/* Stand-in for the host app's ctrip.android.basebusiness.permission.PermissionListener (not part of this module): outcome of a PermissionsDispatcher check. */
package ctrip.android.basebusiness.permission;

public interface PermissionListener {
    void onPermissionsGranted(int requestCode, int[] grantResults, String... permissions);

    void onPermissionsDenied(int requestCode, int[] grantResults, String... permissions);

    void onShowRequestPermissionRationale(int requestCode, boolean isForeverDenied, String... permissions);

    void onPermissionsError(int requestCode, int[] grantResults, String errorMsg, String... permissions);
}
