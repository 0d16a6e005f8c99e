/*
 * Wraps one shared OkHttp client with preset timeouts so callers can send GET, form, JSON,
 * raw-body and multipart requests either asynchronously or on the calling thread. Each
 * asynchronous sender builds a Request tagged by buildRequestTag, enqueues it with a Callback from
 * buildCallback, and returns the tag so cancelRequest can cancel it later. buildCallback filters
 * out cancelled calls, turns non-2xx replies into failures and closes the response body after the
 * caller's callback returns. The buildRequestHead variants and mapToJsonObject build JSON request
 * heads from the current login info and from plain maps.
 */
package com.ctrip.im.rest;

import android.net.Uri;
import android.text.TextUtils;

import com.ctrip.im.callback.CtripHTTPCallback;
import com.ctrip.im.model.CTLoginInfo;
import com.ctrip.im.utils.CommonUtil;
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

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.util.LogUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CtripHttpClient {
    /**
     * Shared by every request except those sent through a clone, so setTimeout and cancelRequest
     * act on it for all callers.
     */
    private static OkHttpClient httpClient;
    public static final MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/x-markdown; charset=utf-8");
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType MULTIPART_DATA = MediaType.parse("multipart/form-data; charset=utf-8");
    public static final MediaType MULTIPART_DATA_AUDIO = MediaType.parse("audio/amr");

    static {
        // Nothing assigns the field before this static initializer runs, so the client is always
        // created here with 15-second read, write and connect timeouts.
        if (httpClient == null) {
            httpClient = new OkHttpClient();
            // 设置超时时间
            httpClient
                    .setReadTimeout(15L, TimeUnit.SECONDS);
            httpClient.setWriteTimeout(15L, TimeUnit.SECONDS);
            httpClient.setConnectTimeout(15L, TimeUnit.SECONDS);
        }
    }

    /**
     * Changes the shared client in place, so every later request from any caller gets these
     * values, all in seconds.
     */
    public static void setTimeout(int readtimeout, int writetimeout, int connectetimeout) {
        // 设置超时时间
        httpClient
                .setReadTimeout(readtimeout, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(writetimeout, TimeUnit.SECONDS);
        httpClient.setConnectTimeout(connectetimeout, TimeUnit.SECONDS);
    }

    public static String asyncGet(String url, Map<String, String> params, CtripHTTPCallback callback) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        url = builder.build().toString();
        // The tag is built from the final url, but it holds only the path, so the query string
        // does not change it.
        String requestTag = buildRequestTag(url);
        final Request request = new Request.Builder().url(url).get()
                .tag(requestTag).build();
        Call call = httpClient.newCall(request);
        call.enqueue(buildCallback(call, request, callback));
        return requestTag;
    }

    /**
     * Sends params as an application/x-www-form-urlencoded body; a null map posts an empty form.
     */
    public static String asyncPostForm(String url, HashMap<String, String> params, CtripHTTPCallback callback) {
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                formEncodingBuilder.add(entry.getKey(), entry.getValue());
            }
        }

        RequestBody requestBody = formEncodingBuilder.build();
        String requestTag = buildRequestTag(url);
        final Request request = new Request.Builder().url(url).tag(requestTag)
                .post(requestBody).build();
        Call call = httpClient.newCall(request);
        call.enqueue(buildCallback(call, request, callback));
        return requestTag;
    }

    public static String asyncPostJson(String url, String json, CtripHTTPCallback callback) {
        // Logs only the url, not the JSON body.
        LogUtils.d("enter asyncPostJson method; url = " + url);
        RequestBody requestBody = RequestBody.create(JSON, json);
        String requestTag = buildRequestTag(url);
        final Request request = new Request.Builder().url(url).tag(requestTag)
                .post(requestBody).build();
        Call call = httpClient.newCall(request);
        call.enqueue(buildCallback(call, request, callback));
        return requestTag;
    }

    public static String asyncPostString(String url, String json, CtripHTTPCallback callback) {
        // Posts the text with the text/x-markdown type, not JSON, even though the parameter is
        // named json.
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_MARKDOWN, json);
        String requestTag = buildRequestTag(url);
        final Request request = new Request.Builder().url(url).tag(requestTag)
                .post(requestBody).build();
        Call call = httpClient.newCall(request);
        call.enqueue(buildCallback(call, request, callback));
        return requestTag;
    }

    public static String asyncPostWithMediaType(String url, String string, CtripHTTPCallback callback, MediaType mediaType) {
        // The text is always encoded as UTF-8 bytes, whatever charset mediaType names; a null
        // string throws before any request is made.
        RequestBody requestBody = RequestBody.create(mediaType, string.getBytes(Util.UTF_8));
        String requestTag = buildRequestTag(url);
        final Request request = new Request.Builder().url(url).tag(requestTag)
                .post(requestBody).build();
        Call call = httpClient.newCall(request);
        call.enqueue(buildCallback(call, request, callback));
        return requestTag;
    }

    /**
     * Sends byteCount bytes of content starting at off, adds each params entry as a request
     * header, and uses a write timeout in milliseconds, unlike the seconds used elsewhere.
     */
    public static String asyncPostWithMediaContent(String url, MediaType mediaType, byte[] content, int off, int byteCount, HashMap<String, String> params,
                                                   CtripHTTPCallback callback, int writetimeout){
        RequestBody requestBody = RequestBody.create(mediaType, content, off, byteCount);
        String requestTag = buildRequestTag(url);
        Request request = new Request.Builder().url(url).tag(requestTag)
                .post(requestBody).build();

        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Request is immutable, so each header is added by copying the request into a new
                // builder and building it again.
                Request.Builder requestBuilder = request.newBuilder();
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
                request = requestBuilder.build();
            }
        }

        // The write timeout goes on a clone, so the shared client keeps its own timeouts.
        OkHttpClient client = httpClient.clone();
        client.setWriteTimeout(writetimeout, TimeUnit.MILLISECONDS);
        Call call = client.newCall(request);
        call.enqueue(buildCallback(call, request, callback));
        return requestTag;
    }

    /**
     * Blocks the calling thread until the server answers, so it must not run on the UI thread; an
     * IOException is printed and null is returned, and the caller must close the body of any
     * response it gets.
     */
    public static Response syncPostForm(String url, HashMap<String, String> params) {
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                formEncodingBuilder.add(entry.getKey(), entry.getValue());
            }
        }

        RequestBody requestBody = formEncodingBuilder.build();
        String requestTag = buildRequestTag(url);
        final Request request = new Request.Builder().url(url).tag(requestTag)
                .post(requestBody).build();
        Response response = null;
        try {
            response = httpClient.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * 同步方法，不允许在UI线程调用
     *
     * @param url
     * @param json
     * @return
     */
    public static Response syncPostJsonWithTimeout(String url, String json, int timeout) {
        RequestBody requestBody = RequestBody.create(JSON, json);
        final Request request = new Request.Builder().url(url)
                .post(requestBody).build();
        // This sets the connect timeout on a copy of the shared client, so other requests keep
        // their own. The request has no tag, so cancelRequest cannot reach it.
        OkHttpClient client = httpClient.clone();
        client.setConnectTimeout(timeout, TimeUnit.SECONDS);
        // Stays null if the call throws an IOException, so callers must check for null before
        // reading the response.
        Response response = null;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Sends a GET with no tag and returns nothing, so cancelRequest cannot reach this download;
     * the body is closed once callback.onResponse returns.
     */
    public static void excuteDownload(String url, CtripHTTPCallback callback) {
        LogUtils.d("excuteDownload", "url:" + url);
        final Request request = new Request.Builder().url(url).build();
        Call call = httpClient.newCall(request);
        call.enqueue(buildCallback(call, request, callback));
    }

    /**
     * Wraps key in double quotes for a Content-Disposition value, writing newline, carriage return
     * and quote as %0A, %0D and %22, so a"b becomes "a%22b"; all other characters are copied
     * unchanged.
     */
    private static StringBuilder appendQuoted(StringBuilder target, String key) {
        target.append('"');
        for (int i = 0, len = key.length(); i < len; i++) {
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
                    break;
            }
        }
        target.append('"');
        return target;
    }

    /**
     * Adds a plain text field with no filename and no content type on the part body; these helpers
     * are instance methods, so they need a CtripHttpClient object.
     */
    public MultipartBuilder addFormDataPart(MultipartBuilder builder,String name, String value) {
        return addFormDataPart(builder,name, null, RequestBody.create(null, value));
    }

    /**
     * Builds a header such as form-data; name="file"; filename="a.jpg" and attaches body as one
     * part; a null name throws, and a null filename leaves out the filename clause.
     */
    public MultipartBuilder addFormDataPart(MultipartBuilder builder, String name, String filename, RequestBody body) {
        if (name == null) throw new NullPointerException("name == null");
        StringBuilder disposition = new StringBuilder("form-data; name=");
        appendQuoted(disposition, name);

        if (filename != null) {
            disposition.append("; filename=");
            appendQuoted(disposition, filename);
        }

        return builder.addPart(
                Headers.of("Content-Disposition", disposition.toString()),
                body);
    }

    /**
     * The builder must already hold every part, because it is built here into the request body.
     */
    public static String asyncMultiPost(String url,MultipartBuilder builder,CtripHTTPCallback callback){
        RequestBody requestBody = builder.build();
        String requestTag = buildRequestTag(url);
        final Request request = new Request.Builder().url(url).tag(requestTag)
                .post(requestBody).build();
        Call call = httpClient.newCall(request);
        call.enqueue(buildCallback(call, request, callback));
        return requestTag;
    }

    private static String buildRequestTag(String url) {
        String path = "--";
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            Uri uri1 = uri.buildUpon().build();
            path = uri1.getPath();
        }
        String tag = "RequestTag" + ":" + path + ":"
                + System.currentTimeMillis();
        return tag;
    }

    /**
     * Cancels through the shared client by the tag the async senders returned; a null or empty tag
     * does nothing.
     */
    public static void cancelRequest(String requestTag) {
        if (!TextUtils.isEmpty(requestTag) && httpClient != null) {
            httpClient.cancel(requestTag);
        }
    }

    /**
     * Fills the login fields, then turns each ext entry into {"name": key, "value": value} inside
     * an "extension" array, leaving that key out when ext is null or empty.
     */
    public static JSONObject buildRequestHead(HashMap<String, Object> ext) {
        JSONObject jsonObject = new JSONObject();
        try {
            CTLoginInfo loginInfo = CommonUtil.getLogingInfo();
            jsonObject.put("syscode", loginInfo.getSyscode());
            jsonObject.put("lang", loginInfo.getLang());
            jsonObject.put("auth", loginInfo.getAuth());
            jsonObject.put("cid", loginInfo.getCid());
            jsonObject.put("ctok", loginInfo.getCtok());
            jsonObject.put("cver", loginInfo.getCver());
            jsonObject.put("sid", loginInfo.getSid());
            jsonObject.put("sauth", loginInfo.getSauth());
            if (ext != null && ext.keySet().size() > 0) {
                JSONArray jsonArray = new JSONArray();
                Set<String> keys = ext.keySet();
                for (String key : keys) {
                    JSONObject kv = new JSONObject();
                    kv.put("name", key);
                    kv.put("value", ext.get(key));
                    jsonArray.put(kv);
                }
                jsonObject.put("extension", jsonArray);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Returns null only if call or request is null, which the senders in this class never pass.
     */
    private static Callback buildCallback(final Call call, final Request request,
                                          final CtripHTTPCallback callback) {
        if (call == null || request == null) {
            return null;
        }

        Callback httpCallback;
        httpCallback = new Callback() {

            @Override
            public void onFailure(final Request request, final IOException e) {
                // A cancelled call reports nothing to the caller.
                if (call.isCanceled()) {
                    return;
                }

                LogUtils.d("CtripHttp", "Request error : " + request.toString());
                if (callback != null) {
                    callback.onFailure(request, e);
                }
            }

            @Override
            public void onResponse(final Response response) {
                // Cancelled calls still get their body closed, so the connection is released even
                // though the caller is never told.
                if (call.isCanceled() || response==null) {
                    if (response != null) {
                        response.body().close();
                    }
                    return;
                }

                if (response.isSuccessful()) {
                    LogUtils.d("CtripHttp",
                            "Response : " + response.toString());
                    if (callback != null) {
                        callback.onResponse(response);
                    }
                } else {
                    LogUtils.d(
                            "CtripHttp",
                            "Response error : "
                                    + response.toString());

                    if (callback != null) {
                        // Non-2xx replies reach the caller as failures with a null exception, so
                        // callback code must allow for e being null.
                        callback.onFailure(request, null);
                    }

                }
                // Runs after callback.onResponse returns, so the callback must read the body
                // before it returns and cannot keep it for later.
                Util.closeQuietly(response.body());
            }
        };
        return httpCallback;
    }

    /**
     * Same head fields as the overload above, with no extension array; an exception is printed and
     * the partly filled head is returned.
     */
    public static JSONObject buildRequestHead() {
        JSONObject head = new JSONObject();
        CTLoginInfo loginInfo = CommonUtil.getLogingInfo();
        try {
            head.put("syscode", loginInfo.getSyscode());
            head.put("lang", loginInfo.getLang());
            head.put("auth", loginInfo.getAuth());
            head.put("cid", loginInfo.getCid());
            head.put("ctok", loginInfo.getCtok());
            head.put("cver", loginInfo.getCver());
            head.put("sid", loginInfo.getSid());
            head.put("sauth", loginInfo.getSauth());
        }catch (Exception e){
            e.printStackTrace();
        }
        return head;
    }

    /**
     * Copies each map entry into a JSONObject; a null map gives an empty object, and an exception
     * silently stops the copy, keeping the entries already put.
     */
    public static JSONObject mapToJsonObject(HashMap<String, Object> map) {
        JSONObject jsonObject = new JSONObject();
        if (map != null) {
            try {
                Set<String> keys = map.keySet();
                for (String key : keys) {
                    jsonObject.put(key, map.get(key));
                }

            } catch (Exception e) {

            }
        }
        return jsonObject;
    }

}
