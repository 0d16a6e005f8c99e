/*
 * Lets a caller attach a result callback for an operation typed by T.
 */
package ctrip.android.imlib.sdk;

import ctrip.android.imlib.sdk.callback.IMResultCallBack;

public interface InvocationFuture<T> {
    void setCallback(IMResultCallBack<T> msgDidSendCallback);
}
