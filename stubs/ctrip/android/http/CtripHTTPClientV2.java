/* Stand-in for the host app's ctrip.android.http.CtripHTTPClientV2 (not part of this module): raw HTTP calls (GET, byte and JSON uploads) with
 * okhttp3; URLs are routed like CTHTTPClient's (to the "imserver.url" base when set). Each call returns a tag for cancelRequest. */
package ctrip.android.http;

import ctrip.android.httpv2.CTHTTPClient;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CtripHTTPClientV2 {

    private static CtripHTTPClientV2 instance;

    protected OkHttpClient okClient;
    private final Map<String, Call> calls = new ConcurrentHashMap<>();

    protected CtripHTTPClientV2() {
        okClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static synchronized CtripHTTPClientV2 getInstance() {
        if (instance == null) {
            instance = new CtripHTTPClientV2();
        }
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return okClient;
    }

    protected int formatTimeout(int timeout) {
        return timeout <= 0 ? 15000 : timeout;
    }

    public String asyncGet(String url, Map<String, String> heads, CtripHTTPCallbackV2 callback) {
        return asyncGet(url, heads, callback, 0);
    }

    public String asyncGet(String url, Map<String, String> heads, CtripHTTPCallbackV2 callback, int timeout) {
        Request.Builder builder = new Request.Builder().url(CTHTTPClient.resolveUrl(url)).get();
        return send(builder, heads, callback, timeout);
    }

    /**
     * POSTs length bytes of data from offset as the body.
     */
    public String asyncPostWithMediaContent(String url, MediaType mediaType, byte[] data, int offset, int length,
                                            Map<String, String> heads, CtripHTTPCallbackV2 callback, int timeout) {
        RequestBody body = RequestBody.create(mediaType, data, offset, length);
        Request.Builder builder = new Request.Builder().url(CTHTTPClient.resolveUrl(url)).post(body);
        return send(builder, heads, callback, timeout);
    }

    public String asyncPostWithMediaJson(MediaType mediaType, String url, String json, CtripHTTPCallbackV2 callback, int timeout) {
        RequestBody body = RequestBody.create(mediaType, json == null ? "" : json);
        Request.Builder builder = new Request.Builder().url(CTHTTPClient.resolveUrl(url)).post(body);
        return send(builder, null, callback, timeout);
    }


    private String send(Request.Builder builder, Map<String, String> heads, final CtripHTTPCallbackV2 callback, int timeout) {
        if (heads != null) {
            for (Map.Entry<String, String> head : heads.entrySet()) {
                if (head.getKey() != null && !head.getKey().isEmpty() && head.getValue() != null) {
                    builder.header(head.getKey(), head.getValue());
                }
            }
        }
        final String tag = UUID.randomUUID().toString();
        OkHttpClient client = okClient.newBuilder().callTimeout(formatTimeout(timeout), TimeUnit.MILLISECONDS).build();
        Call call = client.newCall(builder.build());
        calls.put(tag, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                calls.remove(tag);
                if (callback != null && !call.isCanceled()) {
                    callback.onFailure(new CtripHttpFailure(e));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                calls.remove(tag);
                try {
                    String text = response.body() != null ? response.body().string() : "";
                    if (callback != null) {
                        callback.onResponse(new CtripHttpResponse(response, text));
                    }
                } catch (IOException e) {
                    if (callback != null) {
                        callback.onFailure(new CtripHttpFailure(e));
                    }
                } finally {
                    response.close();
                }
            }
        });
        return tag;
    }

    public void cancelRequest(String tag) {
        Call call = tag == null ? null : calls.remove(tag);
        if (call != null) {
            call.cancel();
        }
    }
}
