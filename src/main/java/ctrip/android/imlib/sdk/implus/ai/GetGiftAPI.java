/*
 * Request and response pair that fetches the gifts for a business type. The constructor stores the
 * business type and attaches the fast-JSON head, and url() picks the host from the SDK environment
 * on each call. The response holds the list of GiftInfo, a message and the customer's score.
 */
package ctrip.android.imlib.sdk.implus.ai;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

import java.util.List;

public class GetGiftAPI {
    public static class GetGiftRequest extends IMHttpRequest {
        public String bizType;
        public GetGiftRequest(String bizType){
            this.bizType = bizType;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String path() {
            return "13500/getGifts.json";
        }

        @Override
        public String url() {
            String url = "https://mobile.example/restapi/soa2/13500/json/getGifts";
            // FAT and UAT use the gateway hosts over http; every other environment uses the https
            // default.
            if(IMSDK.getSDKOptions().envType == EnvType.FAT){
                url = "http://gateway.fat.example/restapi/soa2/13500/json/getGifts";
            }else if(IMSDK.getSDKOptions().envType == EnvType.UAT){
                url = "http://gateway.uat.example/restapi/soa2/13500/json/getGifts";
            }
            return url;
        }
    }
    public static class GetGiftResponse extends IMHttpResponse {
        public Status status;
        public List<GiftInfo> gifts;
        public String msg;
        /**
         * Held as a long, while each gift's giftScore is an int.
         */
        public long customerScore;
    }
}
