/*
 * Builds a generic command request whose endpoint comes from the caller instead of being fixed. It
 * carries a business unit, group, session, action code and order number, and the response returns
 * a status and a CMDCallBack with a prompt.
 */
package ctrip.android.imlib.sdk.implus.ai;

import android.text.TextUtils;

import ctrip.android.http.ParamsIgnore;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.config.IMSDKConfig;

public class CommonCmdAPI {

    public static class CommonCmdRequest extends IMHttpRequest {

        public BU bu;
        //组id
        public String groupId;
        public String sessionId;

        //消息行为编码
        public String actionCode;

        public String orderId;

        @ParamsIgnore
        public String requestMethod;

        @ParamsIgnore
        public String requestUrl;

        /**
         * Read from IMSDKConfig each time a request is created.
         */
        public String appId = IMSDKConfig.getChatAppID();


        public String source = "app";


        public CommonCmdRequest(String url, BU bu, String groupId, String sessionId, String actionCode, long orderNo) {
            this.bu = bu;
            this.groupId = groupId;
            this.sessionId = sessionId;
            this.actionCode = actionCode;
            // orderNo is sent as text, for example 0 becomes "0".
            orderId = String.valueOf(orderNo);
            if (!TextUtils.isEmpty(url)) {
                if (url.toLowerCase().startsWith("http")) {
                    requestUrl = url;
                } else {
                    requestMethod = url;
                }
            }
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            return requestUrl;
        }

        @Override
        public String path() {
            return requestMethod;
        }
    }

    public static class CommonCmdResponse extends IMHttpResponse {

        public Status status;
        public CMDCallBack callback;
    }
}
