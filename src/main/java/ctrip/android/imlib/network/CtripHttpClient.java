/*
 * Wraps one shared OkHttp client to send IM HTTP requests, and builds the JSON request head that
 * carries the logged-in session fields. Each async method turns its arguments into a Request and
 * labels it with a path-plus-time tag. It then enqueues the request through wrapCallback and
 * returns the tag, which cancelRequest uses to abort it. wrapCallback drops cancelled calls, turns
 * non-2xx replies into failures and closes each response body once the caller's callback returns.
 * The sync methods block and hand back the raw Response or null. Timeouts set on the shared client
 * apply to every request started after the change.
 */
package ctrip.android.imlib.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.Util;

import ctrip.android.imlib.callback.CtripHTTPCallback;
import ctrip.android.imlib.model.CTLoginInfo;
import ctrip.android.imlib.utils.CommonUtil;
import ctrip.android.imlib.utils.LogUtils;
import ctrip.foundation.util.threadUtils.ThreadUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class CtripHttpClient {

    /**
     * Content type that asyncPostString attaches to its string body.
     */
    public static final MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/x-markdown; charset=utf-8");
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType MULTIPART_DATA = MediaType
            .parse("multipart/form-data; charset=utf-8");
    public static final MediaType MULTIPART_DATA_AUDIO = MediaType.parse("audio/amr");

    /**
     * Shared by every request in this class, so its timeouts and tag-based cancellation apply
     * across all callers.
     */
    private static OkHttpClient okClient = new OkHttpClient();

    static {
        // Defaults of 15 seconds per phase until setTimeout replaces them.
        okClient.setReadTimeout(15L, TimeUnit.SECONDS);
        okClient.setWriteTimeout(15L, TimeUnit.SECONDS);
        okClient.setConnectTimeout(15L, TimeUnit.SECONDS);
    }

    /**
     * Values are in seconds and change the shared client. They apply to every request started
     * afterwards, not just the caller's, and clones made later by syncPostJsonWithTimeout inherit
     * them.
     */
    public static void setTimeout(int readTimeout, int writeTimeout, int connectTimeout) {
        okClient.setReadTimeout(readTimeout, TimeUnit.SECONDS);
        okClient.setWriteTimeout(writeTimeout, TimeUnit.SECONDS);
        okClient.setConnectTimeout(connectTimeout, TimeUnit.SECONDS);
    }

    public static String asyncGet(String url, Map<String, String> params,
                                    final CtripHTTPCallback callback) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (params != null) {
            Set<Map.Entry<String, String>> entrySet = params.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        url = builder.build().toString();
        // The tag is taken from the final URL's path, so query parameters do not change it.
        String tag = getRequestTagByURL(url);
        final Request request = new Request.Builder().url(url).get().tag(tag).build();
        final Call call = okClient.newCall(request);
        call.enqueue(wrapCallback(call, request, callback));
        // Returned so the caller can pass it to cancelRequest.
        return tag;
    }

    public static String asyncPostForm(String url, HashMap<String, String> params,
                                         final CtripHTTPCallback callback) {
        // Entries are form-url-encoded in the map's iteration order.
        FormEncodingBuilder builder = new FormEncodingBuilder();
        if (params != null) {
            Set<Map.Entry<String, String>> entrySet = params.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        RequestBody body = builder.build();
        String tag = getRequestTagByURL(url);
        final Request request = new Request.Builder().url(url).tag(tag).post(body).build();
        final Call call = okClient.newCall(request);
        call.enqueue(wrapCallback(call, request, callback));
        return tag;
    }

    public static String asyncPostJson(final String url, String json,
                                         final CtripHTTPCallback callback) {
        // the body carries the login tokens of the request head, so it is not logged
        LogUtils.d("enter asyncPostJson method; url = " + url);
        RequestBody body = RequestBody.create(JSON, json);
        String tag = getRequestTagByURL(url);
        final Request request = new Request.Builder().url(url).tag(tag).post(body).build();
        final Call call = okClient.newCall(request);
        call.enqueue(wrapCallback(call, request, callback));
        return tag;
    }

    public static String asyncPostString(String url, String bodyStr,
                                           final CtripHTTPCallback callback) {
        RequestBody body = RequestBody.create(MEDIA_TYPE_MARKDOWN, bodyStr);
        String tag = getRequestTagByURL(url);
        final Request request = new Request.Builder().url(url).tag(tag).post(body).build();
        final Call call = okClient.newCall(request);
        call.enqueue(wrapCallback(call, request, callback));
        return tag;
    }

    public static String asyncPostWithMediaType(String url, String bodyStr,
                                                  final CtripHTTPCallback callback,
                                                  MediaType mediaType) {
        // Encodes the string to UTF-8 bytes explicitly, so the bytes sent do not depend on any
        // charset in mediaType.
        RequestBody body = RequestBody.create(mediaType, bodyStr.getBytes(
                Util.UTF_8));
        String tag = getRequestTagByURL(url);
        final Request request = new Request.Builder().url(url).tag(tag).post(body).build();
        final Call call = okClient.newCall(request);
        call.enqueue(wrapCallback(call, request, callback));
        return tag;
    }

    public static String asyncPostWithMediaContent(String url, MediaType mediaType,
                                                     byte[] content, int offset,
                                                     int byteCount,
                                                     HashMap<String, String> addHeader,
                                                     final CtripHTTPCallback callback, int type) {
        // Only content[offset, offset + byteCount) is sent.
        RequestBody body = RequestBody.create(mediaType, content, offset, byteCount);
        String tag = getRequestTagByURL(url);
        Request request = new Request.Builder().url(url).tag(tag).post(body).build();
        // Each header is added by rebuilding the request. addHeader keeps earlier values, so a
        // name already present gets a second value instead of being replaced.
        if (addHeader != null) {
            Set<Map.Entry<String, String>> entrySet = addHeader.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                Request.Builder builder = request.newBuilder();
                builder.addHeader(entry.getKey(), entry.getValue());
                request = builder.build();
            }
        }
        // The request carrying all added headers is the one enqueued and also the one handed to
        // wrapCallback for failure reports.
        final Call call = okClient.newCall(request);
        call.enqueue(wrapCallback(call, request, callback));
        return tag;
    }

    /**
     * Blocks the calling thread, so it cannot run on Android's main thread. Returns null when the
     * call throws IOException. A non-null Response may still carry an error status, so callers
     * check both and must close its body.
     */
    public static Response syncPostForm(String url, HashMap<String, String> params) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        if (params != null) {
            Set<Map.Entry<String, String>> entrySet = params.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        RequestBody body = builder.build();
        String tag = getRequestTagByURL(url);
        Request request = new Request.Builder().url(url).tag(tag).post(body).build();
        Response response = null;
        try {
            response = okClient.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;

    }

    /**
     * timeoutLimit is in milliseconds and bounds only the connect phase; read and write timeouts
     * come from the shared client.
     */
    public static Response syncPostJsonWithTimeout(final String url, String json, int timeoutLimit) {
        RequestBody body = RequestBody.create(JSON, json);
        // No tag is set, so cancelRequest cannot reach this call.
        Request request = new Request.Builder().url(url).post(body).build();
        // Cloning keeps the per-call connect timeout from changing the shared client used by other
        // requests.
        OkHttpClient client = okClient.clone();
        client.setConnectTimeout(timeoutLimit, TimeUnit.MILLISECONDS);
        Response response = null;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null means the call threw IOException; otherwise the caller owns the Response and must
        // close its body.
        return response;

    }

    /**
     * A plain GET with no tag, so nothing is returned and cancelRequest cannot stop it. The body
     * must be read inside the callback's onResponse, because wrapCallback closes it right after.
     */
    public static void excuteDownload(String url, final CtripHTTPCallback callback) {
        LogUtils.d("excuteDownload", "url:" + url);
        Request request = new Request.Builder().url(url).build();
        Call call = okClient.newCall(request);
        call.enqueue(wrapCallback(call, request, callback));
    }


    /**
     * Wraps key in double quotes and percent-escapes line breaks and quotes, so the value cannot
     * end the quoted string or the header line. For example, a"b becomes "a%22b".
     */
    private static StringBuilder appendQuotedString(StringBuilder target, String key) {
        target.append('"');
        int i = 0;
        for (int length = key.length(); i < length; i++) {
            char ch = key.charAt(i);
            switch (ch) {
                case '\n':
                    target.append("%0A");
                    break;
                case '\r':
                    target.append("%0D");
                    break;
                case '"':
                    target.append("%22");
                    break;
                default:
                    target.append(ch);
            }
        }
        target.append('"');
        return target;
    }

    public MultipartBuilder addFormDataPart(MultipartBuilder builder, String name, String value) {
        // A text field: no filename, and a body with no content type of its own.
        return this.addFormDataPart(builder, name, null, RequestBody.create(null, value));
    }

    /**
     * Builds the Content-Disposition header by hand and adds the part to builder. For example,
     * name file and filename v.amr give form-data; name="file"; filename="v.amr". Throws
     * NullPointerException when name is null.
     */
    public MultipartBuilder addFormDataPart(MultipartBuilder builder, String name, String filename, RequestBody body) {
        if (name == null) {
            throw new NullPointerException("name == null");
        } else {
            StringBuilder disposition = new StringBuilder("form-data; name=");
            appendQuotedString(disposition, name);
            if (filename != null) {
                disposition.append("; filename=");
                appendQuotedString(disposition, filename);
            }

            return builder.addPart(Headers.of(new String[]{"Content-Disposition", disposition.toString()}), body);
        }
    }

    public static String asyncMultiPost(String url, MultipartBuilder multipartBuilder, final CtripHTTPCallback callback) {
        // The caller must set the multipart type and add all parts before this point, since the
        // builder is used as given.
        RequestBody body = multipartBuilder.build();
        String tag = getRequestTagByURL(url);
        Request request = new Request.Builder().url(url).tag(tag).post(body).build();
        Call call = okClient.newCall(request);
        call.enqueue(wrapCallback(call, request, callback));
        return tag;
    }

    private static String getRequestTagByURL(String url) {
        return "RequestTag:" +
                (TextUtils.isEmpty(url) ? "--" : Uri.parse(url).buildUpon().build().getPath())
                + ":" + System.currentTimeMillis();
    }

    public static void cancelRequest(final String tag) {
        // Null or empty tags are ignored.
        if (!TextUtils.isEmpty(tag) && okClient != null) {
            // Cancellation runs on a background thread, so it may take effect after this method
            // returns. Once a call is cancelled, wrapCallback withholds the caller's callbacks.
            ThreadUtils.runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    okClient.cancel(tag);
                }
            });
        }
    }

    private static boolean isNewIMHttpVersion() {
        // Reads the stored experiment result. A missing value reads as empty, so only the exact
        // string B selects the new version.
        SharedPreferences sharedPreferences = CommonUtil.getContext().getApplicationContext().getSharedPreferences("IMHttpHeadVersionExpTestResult", Context.MODE_PRIVATE);
        String SharedPrefsIMHttpHeadVersionKey = "IMHttpHeadVersion";
        String IMHttpHeadVersion = sharedPreferences.getString(SharedPrefsIMHttpHeadVersionKey, "");
        if (IMHttpHeadVersion.equals("B")) {
            return true;
        }
        return false;
    }


    /**
     * Copies eight session fields from the current login info into a fastjson object. It then adds
     * an extension array of name/value objects built from extNeedParams plus isNewIMVersion=1. A
     * null or empty map is replaced by a new one, but a non-empty map passed in gains the flag.
     * Any exception is printed, and the head built so far is returned. For example, {a:1} yields
     * extension [{name:a,value:1},{name:isNewIMVersion,value:"1"}], in the map's iteration order.
     */
    public static JSONObject buildRequestHeadForFastjson(Map<String,Object> extNeedParams) {
        JSONObject head = new JSONObject();
        try {
            CTLoginInfo ctLoginInfo = CommonUtil.getCTLoginInfo();
            head.put("syscode",ctLoginInfo.getSyscode());
            head.put("lang",ctLoginInfo.getLang());
            head.put("auth",ctLoginInfo.getAuth());
            head.put("cid",ctLoginInfo.getCid());
            head.put("ctok",ctLoginInfo.getCtok());
            head.put("cver",ctLoginInfo.getCver());
            head.put("sid",ctLoginInfo.getSid());
            head.put("sauth",ctLoginInfo.getSauth());
            if (!isNewIMHttpVersion()) {
            }
            // the version flag is always sent here, whatever the experiment result
            if (extNeedParams == null || extNeedParams.keySet().size() == 0) {
                extNeedParams = new HashMap<>();
            }
            extNeedParams.put("isNewIMVersion", "1");
            // Always true after the put above, so the extension array is always written.
            if (extNeedParams != null && extNeedParams.keySet().size() > 0) {
                JSONArray extensionArr = new JSONArray();
                Iterator<String> keySetIterator = extNeedParams.keySet().iterator();
                while (keySetIterator.hasNext()) {
                    String key = keySetIterator.next();
                    JSONObject extension = new JSONObject();
                    extension.put("name",key);
                    extension.put("value",extNeedParams.get(key));
                    extensionArr.add(extension);
                }
                head.put("extension",extensionArr);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return head;
    }

    /**
     * Builds the same head as the fastjson variant but with org.json types. Here isNewIMVersion=1
     * is added only when the experiment result is B, and a non-empty caller map then gains that
     * entry. The extension key is left out when the map stays null or empty. org.json's put
     * removes a key given a null value, so any unset login field is simply absent.
     */
    public static org.json.JSONObject buildRequestHead(HashMap<String,Object> extNeedParams) {
        org.json.JSONObject head = new org.json.JSONObject();
        try {
            CTLoginInfo ctLoginInfo = CommonUtil.getCTLoginInfo();
            head.put("syscode",ctLoginInfo.getSyscode());
            head.put("lang",ctLoginInfo.getLang());
            head.put("auth",ctLoginInfo.getAuth());
            head.put("cid",ctLoginInfo.getCid());
            head.put("ctok",ctLoginInfo.getCtok());
            head.put("cver",ctLoginInfo.getCver());
            head.put("sid",ctLoginInfo.getSid());
            head.put("sauth",ctLoginInfo.getSauth());
            if (isNewIMHttpVersion()) {
                if (extNeedParams == null || extNeedParams.keySet().size() == 0) {
                    extNeedParams = new HashMap<>();
                }
                extNeedParams.put("isNewIMVersion", "1");
            }
            if (extNeedParams != null && extNeedParams.keySet().size() > 0) {
                org.json.JSONArray extensionArr = new org.json.JSONArray();
                Iterator<String> keySetIterator = extNeedParams.keySet().iterator();
                while (keySetIterator.hasNext()) {
                    String key = keySetIterator.next();
                    org.json.JSONObject extension = new org.json.JSONObject();
                    extension.put("name",key);
                    extension.put("value",extNeedParams.get(key));
                    extensionArr.put(extension);
                }
                head.put("extension",extensionArr);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return head;
    }

    /**
     * With no extra parameters, the head carries an extension array only under the B experiment,
     * and then it holds just the version flag.
     */
    public static org.json.JSONObject buildRequestHead() {
        return buildRequestHead(null);
    }

    /**
     * Copies each entry into a new org.json object, and null-valued entries end up absent. A null
     * map gives an empty object. An exception from put is swallowed, leaving only the entries
     * copied before it.
     */
    public static org.json.JSONObject mapToJsonObject(HashMap<String,Object> paramsMap) {
        org.json.JSONObject params = new org.json.JSONObject();
        try {
            if (paramsMap != null) {
                Iterator<String> keySetIterator = paramsMap.keySet().iterator();
                while (keySetIterator.hasNext()) {
                    String key = keySetIterator.next();
                    params.put(key,paramsMap.get(key));
                }
            }
        } catch (Exception e) {
        }
        return params;
    }

    private static Callback wrapCallback(final Call call, final Request originalRequest, final CtripHTTPCallback callback) {
        // Returns null when the call or request is missing; every caller in this class passes
        // both.
        if (call == null || originalRequest == null) return null;
        Callback wrappedCallback = new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                // A cancelled call ends silently, so callers hear nothing about requests they
                // aborted.
                if (call.isCanceled()) {
                    return;
                }
                LogUtils.d("CtripHttp", "Request error : " + request.toString());
                if (null != callback) {
                    callback.onFailure(request, e);
                }
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                // A cancelled call still has its body closed to release the connection, but the
                // callback is skipped.
                if (call.isCanceled() || response == null) {
                    if (response != null) {
                        response.body().close();
                    }
                    return;
                }
                // Only 2xx responses reach callback.onResponse. It runs on OkHttp's dispatcher
                // thread, not the main thread, and must finish reading the body before returning.
                if (response.isSuccessful()) {
                    LogUtils.d("CtripHttp", "Response : " + response.toString());
                    if (null != callback) {
                        callback.onResponse(response);
                    }
                } else {
                    LogUtils.d("CtripHttp", "Response error : " + response.toString());
                    if (null != callback) {
                        // Non-2xx statuses are reported as failures with the original request and
                        // a synthetic IOException; the status and body are not passed on.
                        callback.onFailure(originalRequest, new IOException("response is failed"));
                    }
                }
                // Closed once the callback returns, releasing the connection for reuse.
                response.body().close();
            }
        };
        return wrappedCallback;
    }
}
