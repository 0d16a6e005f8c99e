/*
 * Builds the HTTP request that submits a customer's C2B questions for one chat session to a
 * business partner, and the response that carries the call's status. The request gets its JSON
 * head from the shared HTTP client manager when it is built. It chooses its absolute address from
 * the SDK's environment setting, and path() gives the service's relative path.
 */
package ctrip.android.imlib.sdk.implus.ai;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

import java.util.List;

/**
 * Sends the customer's edited C2B questions of a chat to the business partner.
 */
public class C2BQuestionAPI {

    public static class C2BRequest extends IMHttpRequest {
        public String partnerId;
        public int bizType;
        public List<String> questions;
        public String sessionId;

        public C2BRequest(String partnerId, int bizType, List<String> questions, String sessionId) {
            this.partnerId = partnerId;
            this.bizType = bizType;
            this.questions = questions;
            this.sessionId = sessionId;
            // The head is set in the constructor, so every request built this way has it before it
            // is handed to the HTTP client.
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            // FAT and UAT go to their test gateways over plain HTTP; every other environment gets
            // the HTTPS address.
            if (IMSDK.getSDKOptions().envType == EnvType.FAT) {
                return "http://gateway.fat.example/restapi/soa2/13500/json/submitC2BQuestions";
            } else if (IMSDK.getSDKOptions().envType == EnvType.UAT) {
                return "http://gateway.uat.example/restapi/soa2/13500/json/submitC2BQuestions";
            }
            return "https://m.api.example/restapi/soa2/13500/json/submitC2BQuestions";
        }

        @Override
        public String path() {
            return "13500/submitC2BQuestions.json";
        }
    }

    public static class C2BResponse extends IMHttpResponse {
        public Status status;
    }
}
