/*
 * Singleton that sends IM service requests over HTTP in three ways: JSON posts built from a map,
 * typed requests from IMHttpRequest subclasses, and raw okhttp downloads. A map post goes through
 * asyncPostRequestWithExtension, which adds a "head" object from getFastJsonHead and a
 * BadNetworkConfig tuned from the IM core config, then through the private asyncPostRequest, which
 * checks the SOA ack and logs timing metrics. Every CTHTTPClient send ends in imSendRequest, which
 * attaches the default SOA extensions and returns the request tag that cancelRequest takes. Core
 * config values are parsed afresh from IMCoreConfigManager on each call, so config changes apply
 * to the next request.
 */
package ctrip.android.imlib.sdk.communication.http;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;

import ctrip.android.http.CtripHTTPClientV2;
import ctrip.android.http.SOAHTTPHelperV2;
import ctrip.android.httpv2.CTHTTPCallback;
import ctrip.android.httpv2.CTHTTPClient;
import ctrip.android.httpv2.CTHTTPError;
import ctrip.android.httpv2.CTHTTPRequest;
import ctrip.android.httpv2.CTHTTPResponse;
import ctrip.android.httpv2.badnetwork.BadNetworkConfig;
import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imbridge.model.mobileconfig.ConfigModel;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.config.IMSDKConfig;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.login.IMLoginInfo;
import ctrip.android.imlib.sdk.manager.IMCoreConfigManager;
import ctrip.android.imlib.sdk.manager.IMLoginManager;
import ctrip.android.imlib.sdk.manager.IMManager;
import ctrip.android.imlib.sdk.thread.IMRunnable;
import ctrip.android.imlib.sdk.thread.IMThreadController;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.APPUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.DeviceUtil;
import ctrip.android.imlib.sdk.utils.IMLibUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Feature : Http requst implementation core class
 *
 *
 */
public class IMHttpClientManager extends IMManager {
    /**
     * Eager singleton: the constructor runs when the class loads, before any instance() call.
     */
    private static IMHttpClientManager inst = new IMHttpClientManager();
    /**
     * Static client shared by all downloads and by cancelRequest; the JSON and typed paths send
     * through CTHTTPClient instead.
     */
    private static CtripHTTPClientV2 httpClient = CtripHTTPClientV2.getInstance();
    private CTChatLogger logger = CTChatLogger.getLogger(IMHttpClientManager.class);

    private IMHttpClientManager() {
        logger.d("IMHttpClientManager in ... ");
        if (!IMSDKConfig.isMainApp()) {
            initHtpClient();
        }
    }

    private void initHtpClient() {
    }

    public static IMHttpClientManager instance() {
        return inst;
    }

    public CtripHTTPClientV2 getHttpClient() {
        logger.d("getHttpClient in ... and httpClient = " + httpClient);
        return httpClient;
    }

    @Override
    public void doOnStart() {

    }

    @Override
    public void reset() {

    }

    /**
     * Download request based on okhttp
     *
     * @param urlStr
     * @param callBack
     */
    public void excuteDownload(String urlStr, final IMResultCallBack<Response> callBack) {
        logger.d("excuteDownload", "url:" + urlStr);
        // Plain GET with no head, extensions or bad network config.
        final Request request = new Request.Builder().url(urlStr).build();
        final Call call = httpClient.getOkHttpClient().newCall(request);
        // Asynchronous: the callback runs on an okhttp thread, not the caller's.
        call.enqueue(wrapCallback(call, request, callBack));
    }

    /**
     * Returns null when call or request is null; excuteDownload always passes both.
     */
    private Callback wrapCallback(final Call call, final Request request, final IMResultCallBack<Response> callBack) {
        if (call == null || request == null)
            return null;

        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled call is only logged, so the caller's callback is never invoked for
                // it.
                if (call.isCanceled()) {
                    logger.d("Request cancel : " + request.toString());
                } else {
                    logger.d("Request error : " + request.toString() + ", exception = " + e.toString());
                    if (callBack != null)
                        callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // If the call was cancelled after a response arrived, the body is closed and no
                // callback fires.
                if (call != null && call.isCanceled()) {
                    if (response != null && response.body() != null)
                        response.body().close();
                    return;
                }
                // A null response or body is reported as FAILED with an IOException and no
                // response object.
                if (response == null || response.body() == null) {
                    if (callBack != null)
                        callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, new IOException("response is null"));
                    return;
                }

                // isSuccessful is okhttp's 2xx check; a 404, for example, becomes FAILED with an
                // IOException instead of the response.
                if (response.isSuccessful()) {
                    logger.d("Response success : " + response.toString());
                    if (callBack != null) {
                        callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, response, null);
                    }
                } else {
                    logger.d("Response error : " + response.toString());
                    if (callBack != null)
                        callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, new IOException("response is failed"));
                }
                // The body is closed right after onResult returns, so a SUCCESS callback must read
                // the stream synchronously inside onResult.
                response.body().close();
            }
        };
    }

    /**
     * Http request of json data type
     *
     * @param serviceName
     * @param pDataMap
     * @param callBack
     * @param timeoutMins
     * @return
     */
    public String asyncPostRequest(String serviceName, Map<String, Object> pDataMap, IMResultCallBack<? super JSONObject> callBack, int timeoutMins) {
        // Same as the extension variant with wait4forground false and no caller extensions.
        return asyncPostRequestWithExtension(false, serviceName, pDataMap, null, callBack, timeoutMins);
    }

    public String asyncPostRequestUtilForeground(String serviceName, Map<String, Object> pDataMap, IMResultCallBack<JSONObject> callBack, int timeoutMins) {
        // Passes wait4forground true, so unless the config enables background requests, the
        // request is not sent while the app is in the background.
        return asyncPostRequestWithExtension(true, serviceName, pDataMap, null, callBack, timeoutMins);
    }

    public String asyncPostRequestWithExtension(boolean wait4forground, String path, Map<String, Object> pDataMap, Map<String, Object> extensions, IMResultCallBack<? super JSONObject> callBack, int timeoutMins) {
        // A null map is replaced so the head can be stored; a non-null map is mutated by the put
        // below.
        if (pDataMap == null) {
            pDataMap = new HashMap<>();
        }
        logger.d("IMHTTPClientManager: asyncPostRequest & url path = " + path);
        com.alibaba.fastjson.JSONObject headJson = getFastJsonHead(extensions);
        // Any "head" entry the caller put in the map is overwritten.
        pDataMap.put("head", headJson);
        CTHTTPRequest<com.alibaba.fastjson.JSONObject> request = CTHTTPRequest.buildHTTPRequestForJson(path, pDataMap);
        // The timeout must be set before setBadNetworkConfig, which reads getTimeout to decide
        // whether to replace it.
        request.timeout(timeoutMins);
        setBadNetworkConfig(request, wait4forground);
        return asyncPostRequest(path, request, callBack);
    }

    private void setBadNetworkConfig(CTHTTPRequest<com.alibaba.fastjson.JSONObject> request, boolean wait4forground) {
        if (request == null)
            return;
        BadNetworkConfig badNetworkConfig = new BadNetworkConfig(true);
        // Config-enabled background sending wins over wait4forground; with it disabled,
        // wait4forground true forces false and false leaves the constructor's value.
        if (isEnableBackgroundRequest()) {
            badNetworkConfig.sendWhenAppIsBackground = true;
        } else {
            if (wait4forground) {
                badNetworkConfig.sendWhenAppIsBackground = false;
            }
        }
        // Retries come only from the config; 0 when absent.
        badNetworkConfig.retryCount = getRetryCountFromConfig();
        request.setBadNetworkConfig(badNetworkConfig);
        // The body already carries its own head from getFastJsonHead.
        request.setUseCommonHead(false);
        /**
         * If the timeout exceeds 10s, then use mobile configuration information
         */
        if (request.getTimeout() > 10000) {
            // Example: a requested 15000 exceeds 10000, so it becomes http_timeout × 1000, e.g. 20
            // gives 20000, or 10000 when unset; a requested 5000 is kept.
            request.timeout(getTimeoutFromConfig());
        }
    }

    /**
     * Reads http_timeout in seconds and returns milliseconds; a null config, unparsable content or
     * any exception falls back to 10000.
     */
    private int getTimeoutFromConfig() {
        try {
            ConfigModel imCoreConfig = IMCoreConfigManager.instance().getIMCoreConfig();
            if (imCoreConfig != null) {
                JSONObject jsonObject = new JSONObject(imCoreConfig.configContent);
                int timeOut = jsonObject.optInt("http_timeout", 10);
                return timeOut * 1000;
            }
        } catch (Exception e) {

        }
        return 10000;
    }

    /**
     * Returns http_retry_count, or 0 when the key is missing, the config is null or parsing fails.
     */
    private int getRetryCountFromConfig() {
        try {
            ConfigModel imCoreConfig = IMCoreConfigManager.instance().getIMCoreConfig();
            if (imCoreConfig != null) {
                JSONObject jsonObject = new JSONObject(imCoreConfig.configContent);
                return jsonObject.optInt("http_retry_count", 0);
            }
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * Returns false only when the config exists, parses, and bgground_request is 0 or missing;
     * e.g. {} gives false, {"bgground_request":1} gives true, and a null config or parse error
     * also gives true.
     */
    private boolean isEnableBackgroundRequest() {
        try {
            ConfigModel imCoreConfig = IMCoreConfigManager.instance().getIMCoreConfig();
            if (imCoreConfig != null) {
                JSONObject jsonObject = new JSONObject(imCoreConfig.configContent);
                int enableBackground = jsonObject.optInt("bgground_request", 0);
                if (enableBackground == 0) {
                    return false;
                }
            }
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Typed variant: no head object and no bad network config, only the timeout and the default
     * extensions added by imSendRequest.
     */
    public String asyncPostRequest(String serviceName, IMHttpRequest params, IMResultCallBack<JSONObject> callBack, int timeoutMins) {
        CTHTTPRequest<com.alibaba.fastjson.JSONObject> ctripHTTPRequest = CTHTTPRequest.buildHTTPRequest(serviceName, params, com.alibaba.fastjson.JSONObject.class);
        ctripHTTPRequest.timeout(timeoutMins);
        return asyncPostRequest(serviceName, ctripHTTPRequest, callBack);
    }

    private String asyncPostRequest(final String url, CTHTTPRequest<com.alibaba.fastjson.JSONObject> request, final IMResultCallBack<? super JSONObject> callBack) {
        // Captured at send time, so the logged cost covers the network round trip up to the start
        // of IO-thread handling.
        final long startTime = System.currentTimeMillis();
        return imSendRequest(request, new CTHTTPCallback<com.alibaba.fastjson.JSONObject>() {
            @Override
            public void onResponse(final CTHTTPResponse<com.alibaba.fastjson.JSONObject> response) {
                // The bean is captured on the callback thread; parsing and the caller's callback
                // then run on the IO thread.
                final com.alibaba.fastjson.JSONObject responseBean = response.responseBean;
                IMThreadController.runOnIOThread(new IMRunnable() {
                    @Override
                    public void run() {
                        super.run();
                        boolean success = false;
                        long endTime = System.currentTimeMillis();
                        logger.d("IMHTTPClientManager: asyncPostRequest success & url path = " + url);
                        try {
                            // Converts fastjson to org.json through a string; a null bean or
                            // invalid text throws and is reported as EXCEPTION.
                            String resonseStr = responseBean.toString();
                            JSONObject responseJson = new JSONObject(resonseStr);
                            logger.d("IMHTTPClientManager: asyncPostRequest success & response body = " + responseJson.toString());
                            // A parsed response whose SOA ack is not successful is reported as
                            // ACKERROR with no JSON.
                            success = IMLibUtil.isSoaAckSuccess(resonseStr);
                            if (success) {
                                if (callBack != null) {
                                    callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, responseJson, null);
                                }
                            } else {
                                if (callBack != null) {
                                    callBack.onResult(IMResultCallBack.ErrorCode.ACKERROR, null, null);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callBack != null)
                                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, e);
                        } finally {
                            // Metrics are logged only when the url contains '/'; the interface
                            // name is the lowercased segment after the last slash, e.g.
                            // "a/b/GetMessages" gives "getmessages", and cost is in seconds.
                            if (!TextUtils.isEmpty(url) && url.lastIndexOf("/") != -1) {
                                double costTime = ((double) (endTime - startTime)) / 1000;
                                String interfaceName = url.substring(url.lastIndexOf("/") + 1, url.length());
                                interfaceName = interfaceName == null ? interfaceName : interfaceName.toLowerCase();
                                // The metric name ends in _success or _fail according to the ack
                                // result, so an exception also counts as _fail.
                                String metric = "o_im_httpRequest" + (success ? "_success" : "_fail");
                                HashMap<String, String> tags = new HashMap<>();
                                tags.put("ackStatus", success ? "valid" : "invalid");
                                tags.put("interfaceName", interfaceName);
                                IMActionLogUtil.logMetrics(metric, costTime, tags);
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(CTHTTPError error) {
                // A null error still gives the callback a non-null Exception with an empty
                // message.
                final Exception exception = (error != null ? error.exception : new Exception(""));
                IMThreadController.runOnIOThread(new IMRunnable() {
                    @Override
                    public void run() {
                        super.run();
                        long endTime = System.currentTimeMillis();
                        logger.d("IMHTTPClientManager: asyncPostRequest success & url path = " + url);
                        logger.d("IMHTTPClientManager: asyncPostRequest fail & response body = " + (exception != null ? exception.getMessage() : ""));
                        if (callBack != null) {
                            callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, exception);
                        }
                        // Failure metric tagged with the exception message, or "" when there is
                        // none.
                        if (!TextUtils.isEmpty(url) && url.lastIndexOf("/") != -1) {
                            double costTime = ((double) (endTime - startTime)) / 1000;
                            String interfaceName = url.substring(url.lastIndexOf("/") + 1, url.length());
                            interfaceName = interfaceName == null ? interfaceName : interfaceName.toLowerCase();
                            HashMap<String, String> tags = new HashMap<>();
                            tags.put("error", exception != null ? exception.getMessage() : "");
                            tags.put("interfaceName", interfaceName);
                            IMActionLogUtil.logMetrics("o_im_httpRequest_fail", costTime, tags);
                        }
                    }
                });
            }
        });
    }

    /**
     * An empty or null tag is ignored; otherwise the cancel runs on a ThreadUtils worker, so it
     * may finish after this method returns.
     */
    public void cancelRequest(final String tag) {
        logger.d("IMHTTPClientManager: cancelRequest & tag = " + tag);
        if (!TextUtils.isEmpty(tag)) {
            ThreadUtils.threadWork(new Runnable() {
                @Override
                public void run() {
                    httpClient.cancelRequest(tag);
                }
            });
        }
    }

    /**
     * Fields are filled in order inside one try; if a lookup throws, the later fields are skipped
     * and the partial head is still returned.
     */
    public com.alibaba.fastjson.JSONObject getFastJsonHead(Map<String, Object> extensions) {
        PreferenceManager.getDefaultSharedPreferences(BaseContextUtil.getApplicationContext());
        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
        try {
            IMLoginInfo info = IMLoginManager.instance().currentLoginInfo();
            json.put("syscode", IMSDKConfig.currentSystemCode());
            //language
            json.put("lang", "01");
            //auth
            json.put("auth", (info != null) ? info.getToken() : "");
            //cid
            json.put("cid", CTIMHelperHolder.getAppInfoHelper().getClientID());
            json.put("ctok", DeviceUtil.getAndroidID());
            //client version
            json.put("cver", IMSDKConfig.currentHttpVersion());
            //SId
            json.put("sid", IMSDKConfig.currentSourceID());
            json.put("sauth", CTIMHelperHolder.getUserHelper().getSAuth());

            // The default keys are added to the caller's own map when it is non-empty.
            Map<String, Object> defaultExtensions = getDefaultExtensions(extensions, info);
            if (defaultExtensions != null && defaultExtensions.keySet().size() > 0) {
                // Each entry becomes a {"name": key, "value": value} object in the "extension"
                // array.
                JSONArray extensionList = new JSONArray();
                Set<String> keys = defaultExtensions.keySet();
                for (String key : keys) {
                    com.alibaba.fastjson.JSONObject extension = new com.alibaba.fastjson.JSONObject();
                    extension.put("name", key);
                    extension.put("value", defaultExtensions.get(key));
                    extensionList.add(extension);
                }
                json.put("extension", extensionList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * A null or empty map is replaced with a new one; a non-empty map is modified in place, and
     * defaults overwrite caller entries with the same key.
     */
    private Map<String, Object> getDefaultExtensions(Map<String, Object> extensions, IMLoginInfo info) {
        if (extensions == null || extensions.keySet().size() == 0)
            extensions = new HashMap<>();

        // Always added, so the returned map is never empty and callers' size checks always pass.
        extensions.put("isNewIMVersion", "1");
        if (APPUtil.isIBUAPP()) {
            extensions.put("appid", IMSDKConfig.getChatAppID());
        }
        if (IMSDKConfig.isOpenIMAccount()) {
            // Uses the login token, or "" when there is no login info.
            extensions.put("openimtoken", (info != null) ? info.getToken() : "");
        }
        return extensions;
    }

    public <V extends IMHttpResponse> String sendRequest(IMHttpRequest request, Class<V> cls, CTHTTPCallback<V> callback) {
        // Targets url() when it is non-empty, otherwise path().
        String path = request.noEmptyUrl();
        CTHTTPRequest<V> ctripHTTPRequest = CTHTTPRequest.buildHTTPRequest(path, request, cls);
        return imSendRequest(ctripHTTPRequest, callback);
    }

    public <V extends IMHttpResponse> String sendRequest(IMHttpRequest request, Class<V> cls, CTHTTPCallback<V> callback, long timeout) {
        String path = request.noEmptyUrl();
        CTHTTPRequest<V> ctripHTTPRequest = CTHTTPRequest.buildHTTPRequest(path, request, cls);
        // Same as the overload above, with an explicit timeout.
        ctripHTTPRequest.timeout(timeout);
        return imSendRequest(ctripHTTPRequest, callback);
    }

    public <V extends IMHttpResponse> String sendRequest(IMHttpRequest request, Class<V> cls, final IMResultCallBack<V> resultCallback) {
        String path = request.noEmptyUrl();
        CTHTTPRequest<V> ctripHTTPRequest = CTHTTPRequest.buildHTTPRequest(path, request, cls);
        return imSendRequest(ctripHTTPRequest, new CTHTTPCallback<V>() {
            @Override
            public void onResponse(CTHTTPResponse<V> response) {
                if (resultCallback != null) {
                    // Reports SUCCESS for any transport success, even with a null bean; unlike the
                    // JSON path there is no SOA ack check.
                    resultCallback.onResult(IMResultCallBack.ErrorCode.SUCCESS, response != null ? response.responseBean : null, null);
                }
            }

            @Override
            public void onError(CTHTTPError error) {
                if (resultCallback != null) {
                    // The exception may be null when the error or its exception is null.
                    resultCallback.onResult(IMResultCallBack.ErrorCode.FAILED, null, error != null ? error.exception : null);
                }
            }
        });
    }

    /**
     * Each default extension value is cast to String, so every default must be a String.
     */
    private <V> String imSendRequest(CTHTTPRequest<V> ctripHTTPRequest, CTHTTPCallback<V> callback) {
        if (ctripHTTPRequest != null) {
            IMLoginInfo info = IMLoginManager.instance().currentLoginInfo();
            Map<String, Object> defaultExtensions = getDefaultExtensions(null, info);
            if (defaultExtensions != null && defaultExtensions.keySet().size() > 0) {
                List<CTHTTPRequest.SOAExtension> list = new ArrayList<>();
                Set<String> keys = defaultExtensions.keySet();
                for (String key : keys) {
                    list.add(new CTHTTPRequest.SOAExtension(key, (String) defaultExtensions.get(key)));
                }
                ctripHTTPRequest.setSOAExtensions(list);
            }
        }
        // Sent even when the request is null; the returned tag is "" then, and cancelRequest
        // ignores an empty tag.
        CTHTTPClient.getInstance().sendRequest(ctripHTTPRequest, callback);
        return ctripHTTPRequest != null ? ctripHTTPRequest.getRequestTag() : "";
    }

    public void cancelHelperRequest(String tagName) {
        // Cancels through SOAHTTPHelperV2 on the calling thread, unlike cancelRequest, which uses
        // the shared client on a worker thread.
        SOAHTTPHelperV2.getInstance().cancelRequest(tagName);
    }
}
