package ctrip.android.imlib.sdk.communication.http;

import ctrip.android.http.CtripHTTPClientV2;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * HTTP client of the file uploader: its own connection pool and long timeouts, since one call
 * carries a whole file part.
 */
public class IMUploadClient extends CtripHTTPClientV2 {

    private IMUploadClient() {
        OkHttpClient.Builder newBuilder = getOkHttpClient().newBuilder();
        newBuilder.connectTimeout(60, TimeUnit.SECONDS);
        newBuilder.readTimeout(120, TimeUnit.SECONDS);
        newBuilder.writeTimeout(120, TimeUnit.SECONDS);
        okClient = newBuilder.build();
    }

    /**
     * Each call builds a separate client.
     */
    public static IMUploadClient getNew() {
        return new IMUploadClient();
    }
}
