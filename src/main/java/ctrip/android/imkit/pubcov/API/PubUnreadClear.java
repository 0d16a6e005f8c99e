/*
 * Request and empty response that mark every public-account message as read in one call. They use
 * the same environment-dependent URL choice and fast-json head as the other public-account
 * requests.
 */
package ctrip.android.imkit.pubcov.API;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

/**
 * 公众号消息全部已读
 */
public class PubUnreadClear {

    public static class PubUnreadClearRequest extends IMHttpRequest {

        /**
         * The request carries no fields; only the head set here goes with it.
         */
        public PubUnreadClearRequest() {
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            // FAT and UAT pick test gateways; any other env type uses the https endpoint.
            return IMSDK.getSDKOptions().envType == EnvType.FAT ? "http://gateway.fws.test.example/restapi/soa2/13500/json/clearPubUnread" :
                    (IMSDK.getSDKOptions().envType == EnvType.UAT ? "http://gateway.uat.test.example/restapi/soa2/13500/json/clearPubUnread" :
                            "https://m.shop.example/restapi/soa2/13500/json/clearPubUnread");
        }

        @Override
        public String path() {
            return "13500/clearPubUnread.json";
        }
    }

    public static class PubUnreadClearResponse extends IMHttpResponse {

    }
}
