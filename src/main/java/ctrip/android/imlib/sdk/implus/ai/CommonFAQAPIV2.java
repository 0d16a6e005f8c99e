/*
 * Fetches common questions from the getCommonProblemsV2 endpoint: sendGetCommonFAQV2 posts the
 * request asynchronously and reports success or failure to the callback from the JSON answer.
 * Success needs a successful call, a body, and either a status object with code 0 or, when status
 * or its code is missing, a ResponseStatus whose Ack is exactly "Success". Unlike
 * sendGetCommonFAQ, it returns nothing and its request has no needFaq field.
 */
package ctrip.android.imlib.sdk.implus.ai;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.constant.EnvType;

import org.json.JSONObject;

public class CommonFAQAPIV2 {

    /**
     * Nothing is sent when either argument is null, and a present callback then gets FAILED with a
     * NullPointerException.
     */
    public static void sendGetCommonFAQV2(GetCommonProblemsRequest request, final IMResultCallBack<JSONObject> callback) {
        String url;
        if (request == null || callback == null) {
            if (callback != null) {
                callback.onResult(IMResultCallBack.ErrorCode.FAILED, null, new NullPointerException("request can not be null"));
            }
        } else {
            url = request.noEmptyUrl();
            IMHttpClientManager.instance().asyncPostRequest(url, request, new IMResultCallBack() {

                @Override
                public void onResult(ErrorCode errorcode, Object response, Exception exception) {
                    handleResponse(errorcode, (JSONObject) response, exception);
                }

                private void handleResponse(ErrorCode errorcode, JSONObject json, Exception exception) {
                    if (errorcode == ErrorCode.SUCCESS && json != null) {
                        int code = -1;
                        JSONObject statusJsonObj = json.optJSONObject("status");
                        // A status object that has a code decides alone, so
                        // {"status":{"code":3},"ResponseStatus":{"Ack":"Success"}} still fails.
                        if (statusJsonObj != null && statusJsonObj.has("code")) {
                            code = statusJsonObj.optInt("code", -1);
                        } else {
                            // Reached only without status.code.
                            // {"ResponseStatus":{"Ack":"Success"}} gives 0, while an Ack of
                            // "success" or "Failure" leaves -1, since the match is case-sensitive.
                            statusJsonObj = json.optJSONObject("ResponseStatus");
                            if (statusJsonObj != null && "Success".equals(statusJsonObj.optString("Ack"))) {
                                code = 0;
                            }
                        }
                        if (code == 0) {
                            if (callback != null) {
                                callback.onResult(IMResultCallBack.ErrorCode.SUCCESS, json, exception);
                            }
                        } else {
                            if (callback != null) {
                                callback.onResult(ErrorCode.FAILED, json, exception);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(ErrorCode.FAILED, json, exception);
                        }
                    }
                }
            }, 15000/*15s*/);
        }
    }

    public static class GetCommonProblemsRequest extends IMHttpRequest {
        public int gType;
        public String pageid;
        public String groupId;

        public String sessionId;
        public String productInfo;

        //ai会话token
        public String aiToken;
        //用户第三方token
        public String thirdPartyToken;
        public String orderId;

        /**
         * 客户端所在地址的坐标
         */
        public String coordinate;
        public String questionId;

        /**
         * Fixed at 1 and private, and the constructor never sets it.
         */
        private int platform = 1;

        public String channel;
        //区域编码
        public String locale;

        /**
         * xy goes to coordinate and pageID to pageid, so callers must keep the long String
         * argument order straight.
         */
        public GetCommonProblemsRequest(int gType, String pageID, String groupId, String orderId, String sessionId, String xy, String questionId, String aiToken, String thirdPartyToken, String productInfo, String locale, String channel) {
            this.gType = gType;
            this.sessionId = sessionId;
            this.orderId = orderId;
            this.coordinate = xy;
            this.questionId = questionId;
            this.aiToken = aiToken;
            this.thirdPartyToken = thirdPartyToken;
            this.groupId = groupId;
            this.pageid = pageID;
            this.productInfo = productInfo;
            this.locale = locale;
            this.channel = channel;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            // FAT and UAT pick test gateways, and any other envType uses the https address. Each
            // path ends in V2.
            if (IMSDK.getSDKOptions().envType == EnvType.FAT) {
                return "http://gateway.fat.test.example/restapi/soa2/13500/json/getCommonProblemsV2";
            } else if (IMSDK.getSDKOptions().envType == EnvType.UAT) {
                return "http://gateway.uat.test.example/restapi/soa2/13500/json/getCommonProblemsV2";
            } else {
                return "https://m.travel.example/restapi/soa2/13500/json/getCommonProblemsV2";
            }
        }

        @Override
        public String path() {
            return "13500/getCommonProblemsV2.json";
        }

    }
}
