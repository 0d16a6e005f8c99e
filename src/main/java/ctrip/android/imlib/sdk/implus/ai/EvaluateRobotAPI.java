/*
 * Request and response pair for rating one robot message as good or bad. The constructor maps the
 * boolean rating to "GOOD" or "BAD", stores the group, business type, message, thread, locale and
 * item, and attaches the fast-JSON head. url() picks the host from the SDK environment on each
 * call, and the response returns a status and a session id.
 */
package ctrip.android.imlib.sdk.implus.ai;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

public class EvaluateRobotAPI {
    public static class EvaluateRobotRequest extends IMHttpRequest {
        /**
         * Starts as "app" and no constructor argument changes it.
         */
        public String source = "app";
        public String groupId;
        public String bizType;
        public String evaluation;
        public String messageId;
        public String Messagebody;
        public String threadId;
        public String locale;
        public JSONObject item;

        public EvaluateRobotRequest(String groupId, String bizType, boolean isLike, String messageId, String threadId, String locale, JSONObject item){
            this.groupId = groupId;
            this.bizType = bizType;
            // isLike true gives "GOOD" and false gives "BAD"; no other value is produced.
            this.evaluation = isLike ? "GOOD" : "BAD";
            this.messageId = messageId;
            this.threadId = threadId;
            this.locale = locale;
            this.item = item;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String path() {
            return "13500/EvaluateRobotMessage.json";
        }

        @Override
        public String url() {
            String url = "https://mobile.example/restapi/soa2/13500/json/EvaluateRobotMessage";
            // FAT and UAT use the gateway hosts over http; every other environment uses the https
            // default.
            if(IMSDK.getSDKOptions().envType == EnvType.FAT){
                url = "http://gateway.fat.example/restapi/soa2/13500/json/EvaluateRobotMessage";
            }else if(IMSDK.getSDKOptions().envType == EnvType.UAT){
                url = "http://gateway.uat.example/restapi/soa2/13500/json/EvaluateRobotMessage";
            }
            return url;
        }
    }

    public static class EvaluateRobotResponse extends IMHttpResponse {
        public Status status;
        public String sessionId;
    }
}
