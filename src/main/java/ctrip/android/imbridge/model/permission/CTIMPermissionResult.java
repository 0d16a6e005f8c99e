/*
 * Holds the outcome of one permission request: the grant result code and whether the permission
 * was denied for good.
 */
package ctrip.android.imbridge.model.permission;

/**
 * foreverDenied 是否拒绝授权过
 */
public class CTIMPermissionResult {
    public int grantResult;
    public boolean foreverDenied;

    public CTIMPermissionResult(int grantResult, boolean foreverDenied) {
        this.grantResult = grantResult;
        this.foreverDenied = foreverDenied;
    }
}
