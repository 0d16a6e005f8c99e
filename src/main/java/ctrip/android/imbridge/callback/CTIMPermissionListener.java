package ctrip.android.imbridge.callback;

/**
 * Interface definition for callbacks to be invoked when permissions are
 * checked and requested.
 */
public interface CTIMPermissionListener {

    /**
     * Called when 'which' permission granted.
     *
     * @param requestCode  requestCode
     * @param permissions  The requested permission list. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either granted or denied. Never null.
     */
    void onPermissionsGranted(int requestCode, int[] grantResults, String... permissions);

    /**
     * Called when 'which' permission is denied.
     *
     * @param requestCode  requestCode
     * @param permissions  The requested permission list. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either granted or denied. Never null.
     */
    void onPermissionsDenied(int requestCode, int[] grantResults, String... permissions);

    /**
     * Called when the state of permission is illegal or error happened with Activity tip.
     *
     * @param requestCode  requestCode
     * @param permissions  The requested permission list. Never null.
     * @param message      tips for Activity
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either granted or denied. Never null.
     */
    void onPermissionsError(int requestCode, int[] grantResults, String message, String... permissions);

    /**
     * Called when a permission check returns denied.
     * <p/>
     * A request explanation must be shown to the user.
     *
     * @param requestCode
     * @param shouldShowRationale true: should show rationale for the caller.
     * @param permissions         The requested permission list. Never null.
     */
    void onShowRequestPermissionRationale(int requestCode, boolean shouldShowRationale, String... permissions);
}
