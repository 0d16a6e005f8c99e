/*
 * Describes one order-detail lookup. The request sends the business unit, order id, session id and
 * a fixed "app" channel to a caller-supplied address, and the response holds a single AIOrderInfo.
 */
package ctrip.android.imlib.sdk.implus.ai;

import android.text.TextUtils;

import ctrip.android.http.ParamsIgnore;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;

/**
 * 订单详情
 */
public class AIOrderDetailAPI {

    public static class AIOrderDetaiRequest extends IMHttpRequest {
        public String bu;
        public String orderId;
        public String sessionId;
        /**
         * The channel here is lowercase, while the order list and order action requests send
         * "APP".
         */
        public String channel = "app";

        @ParamsIgnore
        public String requestMethod;
        @ParamsIgnore
        public String requestUrl;

        public AIOrderDetaiRequest(String url, String bu, String orderId, String sessionId) {
            this.bu = bu;
            this.orderId = orderId;
            this.sessionId = sessionId;

            // This uses the same routing as the other requests in this package: an address
            // beginning with "http" (case ignored) is a full URL returned by url(), any other
            // non-empty value is a path returned by path(), and an empty one leaves both null.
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

    public static class AIOrderDetaiResponse extends IMHttpResponse {
        public AIOrderInfo orderDetail;
    }
}
