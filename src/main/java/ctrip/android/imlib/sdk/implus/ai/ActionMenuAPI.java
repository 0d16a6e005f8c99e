/*
 * Collects the requests behind the chat's action menu, each with a matching response. BUFaqRequest
 * fetches frequent questions for a business unit and order. OrderActionRequest fetches the actions
 * offered for an order, plus whether and under what title to show them. ClickRequest reports a
 * chosen orderAction and gets back a result code and an alert flag. Every request takes its
 * address as either a full URL or a path and sends the "APP" channel.
 */
package ctrip.android.imlib.sdk.implus.ai;

import android.text.TextUtils;

import ctrip.android.http.ParamsIgnore;
import ctrip.android.imbridge.model.selfmenu.ActionFaq;
import ctrip.android.imbridge.model.selfmenu.ActionOrder;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;

import java.util.List;

public class ActionMenuAPI {

    public static class BUFaqRequest extends IMHttpRequest {
        public String bu;
        public String channel = "APP";
        public String orderId;
        public String sessionId;
        public String userValue;
        public String vtoken;

        @ParamsIgnore
        public String requestMethod;
        @ParamsIgnore
        public String requestUrl;

        /**
         * The argument order differs from the field order: userValue comes before sessionId, and
         * the token comes last and is stored as vtoken. Callers passing arguments by position must
         * follow this order.
         */
        public BUFaqRequest(String url, String bu, String orderId, String userValue, String sessionId, String token) {
            this.bu = bu;
            this.orderId = orderId;
            this.sessionId = sessionId;
            this.userValue = userValue;
            this.vtoken = token;

            // Any value starting with "http" in any letter case is a full URL for url(), any other
            // non-empty value is a path for path(), and an empty or null value leaves both null.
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

    public static class BUFaqResponse extends IMHttpResponse {
        public List<ActionFaq> questionSection;
    }

    public static class OrderActionRequest extends IMHttpRequest {
        public String bu;
        public String channel = "APP";
        public String orderId;
        public String sessionId;
        public String vtoken;

        @ParamsIgnore
        public String requestMethod;
        @ParamsIgnore
        public String requestUrl;

        public OrderActionRequest(String url, String bu, String orderId, String sessionId, String token) {
            this.bu = bu;
            this.orderId = orderId;
            this.sessionId = sessionId;
            this.vtoken = token;

            // This is the same address split as in BUFaqRequest.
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

    public static class OrderActionResponse extends IMHttpResponse {
        public List<ActionOrder.Action> orderInfo;
        public int isAutoShow = 0; // 0 默认不显示
        /**
         * Starts as an empty string rather than null until a value is assigned.
         */
        public String displayTitle = "";
    }

    public static class ClickRequest extends IMHttpRequest {
        public String bu;
        public String channel = "APP";
        public String orderId;
        public String sessionId;
        public int orderAction;
        public String vtoken;
        public int bizType;

        @ParamsIgnore
        public String requestMethod;
        @ParamsIgnore
        public String requestUrl;

        /**
         * This short form leaves vtoken null and bizType 0. The seven-argument form below
         * delegates here first and then fills both, so the address split and head setup run
         * exactly once for either form.
         */
        public ClickRequest(String url, String bu, String orderId, int orderAction, String sessionId) {
            this.bu = bu;
            this.orderId = orderId;
            this.sessionId = sessionId;
            this.orderAction = orderAction;

            if (!TextUtils.isEmpty(url)) {
                if (url.toLowerCase().startsWith("http")) {
                    requestUrl = url;
                } else {
                    requestMethod = url;
                }
            }

            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        /**
         * The quick-input form, which also sends the chat's token (as vtoken) and business type.
         */
        public ClickRequest(String url, String bu, String orderId, int orderAction, String sessionId, String token, int bizType) {
            this(url, bu, orderId, orderAction, sessionId);
            this.vtoken = token;
            this.bizType = bizType;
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

    public static class ClickResponse extends IMHttpResponse {

        public String resultMsg;

        // 默认 -1， 0 成功
        public int resultCode = -1;

        /**
         * Starts at -1, like resultCode, so an unset value can be told apart from 0.
         */
        public int needAlert = -1;
    }
}
