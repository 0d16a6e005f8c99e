/*
 * Request and response pair that asks for waiting-time details for a session. The constructor
 * stores its arguments under different field names and attaches the fast-JSON head. The response
 * carries the wait time, the count of people waiting, a working flag, a token and a message.
 */
package ctrip.android.imlib.sdk.implus.ai;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

public class EvaluateWatingAPI {
    public static class EvaluateWatingRequest extends IMHttpRequest {
        public String sessionId;
        public int serviceType;
        public String extension;

        public EvaluateWatingRequest(int requestType, String threadId, String extension){
            // The parameters are renamed here: requestType is stored as serviceType and threadId
            // as sessionId.
            serviceType = requestType;
            sessionId = threadId;
            this.extension = extension;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String path() {
            return "13500/getEvaluateWatingTime.json";
        }

        @Override
        public String url() {
            String url = "https://mobile.example/restapi/soa2/13500/json/getEvaluateWatingTime";
            // FAT and UAT use the gateway hosts over http; every other environment uses the https
            // default.
            if(IMSDK.getSDKOptions().envType == EnvType.FAT){
                url = "http://gateway.fat.example/restapi/soa2/13500/json/getEvaluateWatingTime";
            }else if(IMSDK.getSDKOptions().envType == EnvType.UAT){
                url = "http://gateway.uat.example/restapi/soa2/13500/json/getEvaluateWatingTime";
            }
            return url;
        }
    }

    public static class EvaluateWatingResponse extends IMHttpResponse {
        public Status status;
        public int waitingTime;
        public int waitingHumanNumber;
        public boolean isWorking;
        public String thirdPartyToken;
        public String message;
    }
}
