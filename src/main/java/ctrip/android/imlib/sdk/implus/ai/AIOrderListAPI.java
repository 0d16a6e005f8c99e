/*
 * Fetches the orders a user can pick from in chat. OrderListRequest sends the business unit, order
 * id, session id, token (as vtoken) and the "APP" channel. OrderListResponse can drop the order
 * currently being viewed from the returned list.
 */
package ctrip.android.imlib.sdk.implus.ai;

import android.text.TextUtils;

import ctrip.android.http.ParamsIgnore;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;

import java.util.List;

public class AIOrderListAPI {

    public static class OrderListRequest extends IMHttpRequest {
        public String bu;
        public String channel = "APP";
        public String orderId;
        public String sessionId;
        public String vtoken;

        @ParamsIgnore
        public String requestMethod;
        @ParamsIgnore
        public String requestUrl;

        public OrderListRequest(String url, String bu, String orderId, String sessionId, String token) {
            this.bu = bu;
            this.orderId = orderId;
            this.sessionId = sessionId;
            this.vtoken = token;

            // As elsewhere in this package, a value starting with "http" in any case is kept as
            // the full URL, and any other non-empty value is kept as the path.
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

    public static class OrderListResponse extends IMHttpResponse {
        public List<AIOrderInfo> chooseOrderDetails;

        /**
         * 过滤订单列表 需要排除当前订单详情
         */
        public List<AIOrderInfo> getOrderListWithFilter(String orderId) {
            // Only the first entry whose orderID matches is removed; the loop breaks right after
            // remove, so the for-each iterator is never advanced over the modified list. The list
            // is changed in place, so later reads of chooseOrderDetails see the filtered result,
            // and null is returned when the field is null. For example, ids [A, B, A] filtered by
            // "A" become [B, A].
            if (chooseOrderDetails != null && chooseOrderDetails.size() > 0) {
                for (AIOrderInfo info : chooseOrderDetails) {
                    if (info != null && TextUtils.equals(info.orderID, orderId)) {
                        chooseOrderDetails.remove(info);
                        break;
                    }
                }
            }
            return chooseOrderDetails;
        }
    }
}
