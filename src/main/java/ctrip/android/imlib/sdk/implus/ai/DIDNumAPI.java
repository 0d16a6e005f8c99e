/*
 * Request and response pair that sends a session id and a binding code and reads back a status and
 * a number string. The constructor stores both values and attaches the fast-JSON head, and url()
 * picks the host from the SDK environment each time it is called.
 */
package ctrip.android.imlib.sdk.implus.ai;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

public class DIDNumAPI {

    public static class DIDNumRequest extends IMHttpRequest {
        public String sessionId;
        public String bindingCode;

        public DIDNumRequest(String sessionId, String bindingCode){
            this.sessionId = sessionId;
            this.bindingCode = bindingCode;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String path() {
            return "13500/getDIDNumber.json";
        }

        @Override
        public String url() {
            String url = "https://mobile.example/restapi/soa2/13500/json/getDIDNumber";
            // FAT and UAT use the gateway hosts over http; every other environment uses the https
            // default.
            if(IMSDK.getSDKOptions().envType == EnvType.FAT){
                url = "http://gateway.fat.example/restapi/soa2/13500/json/getDIDNumber";
            }else if(IMSDK.getSDKOptions().envType == EnvType.UAT){
                url = "http://gateway.uat.example/restapi/soa2/13500/json/getDIDNumber";
            }
            return url;
        }
    }

    public static class DIDNumResponse extends IMHttpResponse {
        public Status status;
        public String number;
    }
}
