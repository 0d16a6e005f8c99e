/*
 * Describes the callCtripAgent call: a request carrying group, business type, thread, session,
 * agent uid and classification parameters, and a response holding only a status. The endpoint is
 * chosen from the SDK environment each time url() is called, and the head is set once in the
 * constructor.
 */
package ctrip.android.imlib.sdk.implus.ai;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

public class CtripAgentAPI {

    public static class CtripAgentRequest extends IMHttpRequest {
        public String groupId;
        public int bizType;
        public String threadId;
        public String sessionId;
        public String agentUid;
        public String classificationParams;

        public CtripAgentRequest(String groupId, int bizType, String threadId, String sessionId, String agentUid, String classificationParams) {
            this.groupId = groupId;
            this.bizType = bizType;
            this.threadId = threadId;
            this.sessionId = sessionId;
            this.agentUid = agentUid;
            // classificationParams is a plain string passed through unchanged.
            this.classificationParams = classificationParams;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            // FAT and UAT map to test gateways, and every other envType uses the https address.
            if (IMSDK.getSDKOptions().envType == EnvType.FAT) {
                return "http://gateway.fat.test.example/restapi/soa2/13500/json/callCtripAgent";
            } else if (IMSDK.getSDKOptions().envType == EnvType.UAT) {
                return "http://gateway.uat.test.example/restapi/soa2/13500/json/callCtripAgent";
            } else {
                return "https://m.travel.example/restapi/soa2/13500/json/callCtripAgent";
            }
        }

        @Override
        public String path() {
            return "13500/callCtripAgent.json";
        }
    }

    public static class CtripAgentResponse extends IMHttpResponse {
        public Status status;
    }
}
