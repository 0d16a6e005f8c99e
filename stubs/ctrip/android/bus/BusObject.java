/* Stand-in for the host app's ctrip.android.bus.BusObject (not part of this module): the object a module registers with Bus for its host name; Bus hands it every "host/..." call. */
package ctrip.android.bus;

import android.content.Context;

public abstract class BusObject {

    public interface AsyncCallResultListener {
        void asyncCallResult(String callbackId, Object... params);
    }

    private final String host;

    public BusObject(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public void onBundleCreate() {
    }

    public abstract Object doDataJob(Context context, String callName, Object... params);

    public void doAsyncDataJob(Context context, String callName, AsyncCallResultListener listener, Object... params) {
    }

    public void doAsyncURLJob(Context context, String callName, AsyncCallResultListener listener) {
    }
}
