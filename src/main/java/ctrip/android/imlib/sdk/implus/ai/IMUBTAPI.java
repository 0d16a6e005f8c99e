package ctrip.android.imlib.sdk.implus.ai;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

/**
 * Click telemetry of the customer-service chat: the client's JSON (session id, partner id, action name) is posted
 * as it is; the reply carries only the status.
 */
public class IMUBTAPI {

    public static class UBTRequest extends IMHttpRequest {
        public String param;

        public UBTRequest(String param) {
            this.param = param;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String path() {
            return "13500/sendUBT.json";
        }

        @Override
        public String url() {
            String url = "https://mobile.example/restapi/soa2/13500/json/sendUBT";
            if (IMSDK.getSDKOptions().envType == EnvType.FAT) {
                url = "http://gateway.fat.example/restapi/soa2/13500/json/sendUBT";
            } else if (IMSDK.getSDKOptions().envType == EnvType.UAT) {
                url = "http://gateway.uat.example/restapi/soa2/13500/json/sendUBT";
            }
            return url;
        }
    }

    public static class UBTResponse extends IMHttpResponse {
    }
}
