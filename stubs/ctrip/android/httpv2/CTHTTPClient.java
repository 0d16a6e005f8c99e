/* Stand-in for the host app's ctrip.android.httpv2.CTHTTPClient (not part of this module): sends each request as a real JSON POST with okhttp3
 * and parses the JSON answer with fastjson. A relative SOA path is resolved against the system property "imserver.url" (the IM server
 * stand-in on this machine); an absolute URL is sent to that same base when the property is set, else as it is. */
package ctrip.android.httpv2;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;

import ctrip.android.http.ParamsIgnore;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CTHTTPClient {

    public static final String SERVER_PROPERTY = "imserver.url";
    private static final String DEFAULT_SOA_BASE = "https://m.app.example/restapi/soa2/";
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final CTHTTPClient INSTANCE = new CTHTTPClient();

    private final OkHttpClient okHttpClient = new OkHttpClient();
    private final Map<String, Call> calls = new ConcurrentHashMap<>();

    public static CTHTTPClient getInstance() {
        return INSTANCE;
    }

    /**
     * "11679/json/sendMessage" becomes base + that path; "https://host/a/b?c" becomes base + "a/b?c" when the
     * server property is set.
     */
    public static String resolveUrl(String pathOrUrl) {
        String base = System.getProperty(SERVER_PROPERTY);
        if (pathOrUrl == null) {
            pathOrUrl = "";
        }
        boolean absolute = pathOrUrl.regionMatches(true, 0, "http://", 0, 7) || pathOrUrl.regionMatches(true, 0, "https://", 0, 8);
        if (TextUtils.isEmpty(base)) {
            return absolute ? pathOrUrl : DEFAULT_SOA_BASE + trimSlash(pathOrUrl);
        }
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        if (absolute) {
            HttpUrl url = HttpUrl.parse(pathOrUrl);
            if (url == null) {
                return pathOrUrl;
            }
            String query = url.encodedQuery();
            return base + trimSlash(url.encodedPath()) + (query == null ? "" : "?" + query);
        }
        return base + trimSlash(pathOrUrl);
    }

    private static String trimSlash(String path) {
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * The body as JSON: a map or JSON object as it is, any other object by its properties, leaving out fields
     * marked ParamsIgnore and the routing getters url/path.
     */
    public static String toJsonBody(Object body) {
        if (body == null) {
            return "{}";
        }
        if (body instanceof String) {
            return (String) body;
        }
        PropertyFilter filter = new PropertyFilter() {
            @Override
            public boolean apply(Object object, String name, Object value) {
                if (object instanceof Map) {
                    return true;
                }
                Field field = findField(object.getClass(), name);
                if (field != null) {
                    return !field.isAnnotationPresent(ParamsIgnore.class);
                }
                return !"url".equals(name) && !"path".equals(name);
            }
        };
        return JSON.toJSONString(body, filter, SerializerFeature.DisableCircularReferenceDetect);
    }

    private static Field findField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    public <V> void sendRequest(final CTHTTPRequest<V> request, final CTHTTPCallback<V> callback) {
        if (request == null) {
            return;
        }
        Request.Builder builder = new Request.Builder()
                .url(resolveUrl(request.getPath()))
                .post(RequestBody.create(JSON_TYPE, toJsonBody(request.getBody())));
        for (CTHTTPRequest.SOAExtension extension : request.getSOAExtensions()) {
            if (extension.name != null && extension.value != null) {
                builder.header("x-soa-ext-" + extension.name, extension.value);
            }
        }
        long timeout = request.getTimeout() > 0 ? request.getTimeout() : 15000;
        OkHttpClient client = okHttpClient.newBuilder().callTimeout(timeout, TimeUnit.MILLISECONDS).build();
        int retries = request.getBadNetworkConfig() != null ? Math.max(0, request.getBadNetworkConfig().retryCount) : 0;
        enqueue(client, builder.build(), request, callback, retries);
    }

    private <V> void enqueue(final OkHttpClient client, final Request httpRequest, final CTHTTPRequest<V> request,
                             final CTHTTPCallback<V> callback, final int retriesLeft) {
        final String tag = request.getRequestTag();
        Call call = client.newCall(httpRequest);
        calls.put(tag, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                calls.remove(tag);
                if (call.isCanceled()) {
                    return;
                }
                if (retriesLeft > 0) {
                    enqueue(client, httpRequest, request, callback, retriesLeft - 1);
                } else if (callback != null) {
                    callback.onError(new CTHTTPError(e));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                calls.remove(tag);
                try {
                    String text = response.body() != null ? response.body().string() : "";
                    if (!response.isSuccessful()) {
                        if (callback != null) {
                            callback.onError(new CTHTTPError(new IOException("HTTP " + response.code() + " " + text)));
                        }
                        return;
                    }
                    CTHTTPResponse<V> result = new CTHTTPResponse<>();
                    result.responseBean = parse(text, request.getResponseClass());
                    if (callback != null) {
                        callback.onResponse(result);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(new CTHTTPError(e));
                    }
                } finally {
                    response.close();
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    static <V> V parse(String text, Class<V> cls) {
        if (cls == null || cls == String.class) {
            return (V) text;
        }
        if (cls == com.alibaba.fastjson.JSONObject.class) {
            return (V) JSON.parseObject(text);
        }
        return JSON.parseObject(text, cls);
    }

    public void cancelRequest(String tag) {
        Call call = tag == null ? null : calls.remove(tag);
        if (call != null) {
            call.cancel();
        }
    }
}
