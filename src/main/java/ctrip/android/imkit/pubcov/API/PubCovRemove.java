/*
 * Request and empty response for deleting one public-account conversation, identified by pubCode,
 * with an optional operator code. The head is set at construction, and the endpoint URL follows
 * the SDK's environment type.
 */
package ctrip.android.imkit.pubcov.API;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

/**
 * 删除公众号会话
 */
public class PubCovRemove {

    public static class PubCovRemoveRequest extends IMHttpRequest {

        public String pubCode;

        /**
         * May be null; the server then takes the signed-in user as the operator.
         */
        public String operatorCode;

        public PubCovRemoveRequest(String pubCode, String operatorCode) {
            this.pubCode = pubCode;
            this.operatorCode = operatorCode;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            // FAT and UAT each map to a test gateway; every other env type falls through to the
            // https endpoint.
            return IMSDK.getSDKOptions().envType == EnvType.FAT ? "http://gateway.fws.test.example/restapi/soa2/13500/json/removePubConversation" :
                    (IMSDK.getSDKOptions().envType == EnvType.UAT ? "http://gateway.uat.test.example/restapi/soa2/13500/json/removePubConversation" :
                            "https://m.shop.example/restapi/soa2/13500/json/removePubConversation");
        }

        @Override
        public String path() {
            return "13500/removePubConversation.json";
        }
    }

    /**
     * It has no fields of its own, so only what IMHttpResponse holds comes back.
     */
    public static class PubCovRemoveResponse extends IMHttpResponse {

    }
}
