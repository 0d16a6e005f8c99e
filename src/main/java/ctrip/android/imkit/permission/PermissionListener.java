package ctrip.android.imkit.permission;

/**
 * 权限回调接口
 */
public interface PermissionListener {
    /**
     * 权限申请成功
     *
     * @param requestCode  申请码
     * @param grantResults 申请结果
     * @param permissions  申请权限
     */
    void onPermissionsGranted(int requestCode, int[] grantResults, String... permissions);

    /**
     * 权限申请失败
     *
     * @param requestCode  申请码
     * @param grantResults 申请结果
     * @param permissions  申请权限
     */
    void onPermissionsDenied(int requestCode, int[] grantResults, String... permissions);

    /**
     * This is called when a rationale should be shown. goSetting is passed along unchanged.
     */
    void onShowRequestPermissionRationale(int requestCode, boolean goSetting, String... permissions);

    /**
     * This error path reports msg instead of a plain granted or denied result.
     */
    void onPermissionsError(int requestCode, int[] grantResults, String msg, String... permissions);
}
