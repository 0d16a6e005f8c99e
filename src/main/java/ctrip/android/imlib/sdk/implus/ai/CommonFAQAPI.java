/*
 * Fetches common questions: sendGetCommonFAQ posts a GetCommonProblemsRequest asynchronously and
 * turns the JSON answer into success or failure for the caller. The answer counts as success only
 * when the call succeeded, a body came back and its status object has code 0. Everything else is
 * reported as FAILED, with the body and exception passed along. The request carries page, group,
 * order, session, tokens, coordinate, locale, channel and a YES/NO flag for whether FAQ is wanted.
 */
package ctrip.android.imlib.sdk.implus.ai;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.constant.EnvType;

import org.json.JSONObject;

/**
 * 获取常用问题
 */

public class CommonFAQAPI {

    /**
     * Returns null without sending when either argument is null, and calls the callback with
     * FAILED if it exists. Otherwise it returns whatever asyncPostRequest returns.
     */
    public static String sendGetCommonFAQ(GetCommonProblemsRequest request, final IMResultCallBack<JSONObject> callback) {
        String url = null;
        if (request == null || callback == null) {
            if (callback != null) {
                callback.onResult(IMResultCallBack.ErrorCode.FAILED, null, new NullPointerException("request can not be null"));
            }
        } else {
            url = request.noEmptyUrl();
            return IMHttpClientManager.instance().asyncPostRequest(url, request, new IMResultCallBack() {

                @Override
                public void onResult(ErrorCode errorcode, Object response, Exception exception) {
                    handleResponse(errorcode, (JSONObject) response, exception);
                }

                private void handleResponse(ErrorCode errorcode, JSONObject json, Exception exception) {
                    if (errorcode == ErrorCode.SUCCESS && json != null) {
                        JSONObject statusJsonObj = json.optJSONObject("status");
                        // -1 is the failure default, kept when the status object or its code is
                        // missing. For example, {"status":{}} fails while {"status":{"code":0}}
                        // succeeds, and a non-numeric code also reads as -1.
                        int code = -1;
                        if (statusJsonObj != null && statusJsonObj.has("code")) {
                            code = statusJsonObj.optInt("code", -1);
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
                        // A failed call or an empty body also fails, and json may be null here.
                        if (callback != null) {
                            callback.onResult(ErrorCode.FAILED, json, exception);
                        }
                    }
                }
            }, 15000/*15s*/);
        }

        return url;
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
         * Fixed at 1 and private, and the constructor never changes it.
         */
        private int platform = 1;

        public String channel;
        //区域编码
        public String locale;

        //是否需要FAQ，YES或NO
        public String needFaq;

        /**
         * xy is stored as coordinate and pageID as pageid, so the order of the many String
         * arguments matters.
         */
        public GetCommonProblemsRequest(int gType, String pageID, String groupId, String orderId, String sessionId, String xy, String questionId, String aiToken, String thirdPartyToken, String productInfo, String locale, String channel, boolean needFaq) {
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
            // true is sent as "YES" and false as "NO".
            this.needFaq = needFaq ? "YES" : "NO";
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            // The endpoint follows envType at each call: FAT and UAT use test gateways, and any
            // other value uses the https address.
            if (IMSDK.getSDKOptions().envType == EnvType.FAT) {
                return "http://gateway.fat.test.example/restapi/soa2/13500/json/getCommonProblems";
            } else if (IMSDK.getSDKOptions().envType == EnvType.UAT) {
                return "http://gateway.uat.test.example/restapi/soa2/13500/json/getCommonProblems";
            } else {
                return "https://m.travel.example/restapi/soa2/13500/json/getCommonProblems";
            }
        }

        @Override
        public String path() {
            return "13500/getCommonProblems.json";
        }

    }
}
