/*
 * Wraps the shared HTTP client with an OkHttp client copied from the parent's and changed to use
 * 360-second connect, read and write timeouts and a pool of up to 6 idle connections kept 360
 * seconds. Per-request timeouts under 5000 ms are raised to 30000 ms. Each getNew call builds a
 * separate instance with its own pool.
 */
package ctrip.android.imlib.sdk.communication.http;

import ctrip.android.http.CtripHTTPClientV2;
import ctrip.android.imlib.sdk.utils.LogUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public class IMSubHttpClientV2 extends CtripHTTPClientV2 {
    private IMSubHttpClientV2() {
        OkHttpClient.Builder newBuilder = getOkHttpClient().newBuilder();
        newBuilder.connectTimeout(360 * 1000, TimeUnit.MILLISECONDS);
        newBuilder.readTimeout(360 * 1000, TimeUnit.MILLISECONDS);
        newBuilder.writeTimeout(360 * 1000, TimeUnit.MILLISECONDS);
        ConnectionPool connectionPool = new ConnectionPool(6, 360 * 1000, TimeUnit.MILLISECONDS);
        newBuilder.connectionPool(connectionPool);
        // Replaces the inherited client, so every later request made through this instance uses
        // these timeouts and this pool.
        okClient = newBuilder.build();
        LogUtils.d("IMSubHttpClientV2", "change okClient");
    }

    @Override
    protected int formatTimeout(int timeout) {
        // For example, a requested 3000 ms becomes 30000 ms, while 5000 or more passes through
        // unchanged.
        if (timeout < 5000) {
            timeout = 30000;
        }
        LogUtils.d("IMSubHttpClientV2", "timeout = " + timeout);
        return timeout;
    }

    public static IMSubHttpClientV2 getNew() {
        return new IMSubHttpClientV2();
    }
}
