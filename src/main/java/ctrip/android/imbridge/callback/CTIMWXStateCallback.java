/*
 * Callback reporting success, payment success and share flags when a flow returns.
 */
package ctrip.android.imbridge.callback;

public  interface CTIMWXStateCallback {

    void onBack(boolean isSuccess, boolean isPaySuccess, boolean isShare);
}
