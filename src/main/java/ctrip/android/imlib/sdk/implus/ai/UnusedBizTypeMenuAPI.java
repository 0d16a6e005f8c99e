/*
 * Requests extra information for a business type, group, order and locale, choosing its endpoint
 * from the SDK environment. The response returns a Status and an info string. getOffModel turns
 * that string into a BizOffModel on demand.
 */
package ctrip.android.imlib.sdk.implus.ai;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

public class UnusedBizTypeMenuAPI {

    public static class UnusedBizTypeMenuRequest extends IMHttpRequest {
        public int biztype;
        public String groupId;
        public String orderId;
        public String locale;

        public UnusedBizTypeMenuRequest(int biztype, String groupId, String orderId, String locale) {
            this.biztype = biztype;
            this.groupId = groupId;
            this.orderId = orderId;
            this.locale = locale;
            // The head is attached during construction, as in the other request classes.
            this.setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            // FAT and UAT use their gateways over http; every other environment value falls
            // through to the https host.
            if (IMSDK.getSDKOptions().envType == EnvType.FAT) {
                return "http://gateway.fws.example/restapi/soa2/13500/json/getExtraInfo";
            } else if (IMSDK.getSDKOptions().envType == EnvType.UAT) {
                return "http://gateway.uat.example/restapi/soa2/13500/json/getExtraInfo";
            } else {
                return "https://m.travel.example/restapi/soa2/13500/json/getExtraInfo";
            }
        }

        @Override
        public String path() {
            return "13500/getExtraInfo.json";
        }
    }

    public static class UnusedBizTypeMenuResponse extends IMHttpResponse {
        public Status status;
        public String info;

        /**
         * Returns null when info is null or empty; otherwise it parses info with fastjson on every
         * call, with no caching. A malformed string makes fastjson throw instead of returning
         * null.
         */
        public BizOffModel getOffModel() {
            if (TextUtils.isEmpty(info)) {
                return null;
            } else {
                return JSON.parseObject(info, BizOffModel.class);
            }
        }
    }

}
