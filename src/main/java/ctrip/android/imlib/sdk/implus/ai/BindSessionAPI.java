/*
 * Describes the rebindSession call: a request carrying group, session, business type, thread and
 * order ids, and a response that returns a Session. The request picks its endpoint from the SDK
 * environment each time url() is called. It sets its head once, in the constructor, from
 * getFastJsonHead with a null argument.
 */
package ctrip.android.imlib.sdk.implus.ai;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

public class BindSessionAPI {

    public static class ReBindSessionRequest extends IMHttpRequest {
        public String sessionId;
        public int bizType;
        public String gid;
        public String threadid;
        public String orderId;

        public ReBindSessionRequest(String groupId,
                                    String sessionId,
                                    int bizType,
                                    String threadid,
                                    String orderId) {
            // The groupId argument is stored under gid, and threadid keeps its lower-case
            // spelling.
            this.gid = groupId;
            this.sessionId = sessionId;
            this.bizType = bizType;
            this.threadid = threadid;
            this.orderId = orderId;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            // FAT and UAT select test gateways. Any other envType falls through to the https
            // address, and the result follows the options current at each call.
            if (IMSDK.getSDKOptions().envType == EnvType.FAT) {
                return "http://gateway.fat.test.example/restapi/soa2/13500/json/rebindSession";
            } else if (IMSDK.getSDKOptions().envType == EnvType.UAT) {
                return "http://gateway.uat.test.example/restapi/soa2/13500/json/rebindSession";
            } else {
                return "https://m.travel.example/restapi/soa2/13500/json/rebindSession";
            }
        }

        @Override
        public String path() {
            return "13500/rebindSession.json";
        }
    }

    public static class ReBindSessionResponse extends IMHttpResponse {
        public Session session;
    }

}
