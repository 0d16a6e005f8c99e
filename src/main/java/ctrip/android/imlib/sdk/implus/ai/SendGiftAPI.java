/*
 * Builds the request that sends a gift to an agent, identified by gift id, amount and serial
 * number, and declares the response it maps to. The endpoint is chosen from the SDK's environment
 * when url() is called, and the response carries a Status, a third-party result code and
 * description, and a message.
 */
package ctrip.android.imlib.sdk.implus.ai;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

/**
 * 赠送礼物
 */
public class SendGiftAPI {

    public static class SendGiftRequest extends IMHttpRequest {
        public String agentId;
        public long giftId;
        public int giftAmount;
        public String serialNo;

        public SendGiftRequest(String agentId, long giftId, int giftAmount, String serialNo) {
            this.agentId = agentId;
            this.giftId = giftId;
            this.giftAmount = giftAmount;
            this.serialNo = serialNo;
            // The head is attached at construction, before any URL is resolved.
            this.setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            // envType is read on each call: FAT and UAT use their gateways over http, and any
            // other value uses the https host.
            if (IMSDK.getSDKOptions().envType == EnvType.FAT) {
                return "http://gateway.fws.example/restapi/soa2/13500/json/sendGift";
            } else if (IMSDK.getSDKOptions().envType == EnvType.UAT) {
                return "http://gateway.uat.example/restapi/soa2/13500/json/sendGift";
            } else {
                return "https://m.travel.example/restapi/soa2/13500/json/sendGift";
            }
        }

        @Override
        public String path() {
            return "13500/getGifts.json";
        }
    }

    public static class SendGiftResponse extends IMHttpResponse {
        public Status status;
        public String thirdPartyResultCode;//第三方返回信息值
        public String thirdPartyResultDesc;//第三方返回信息提示
        public String msg;
    }

}
