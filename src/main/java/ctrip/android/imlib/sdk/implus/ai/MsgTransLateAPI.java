/*
 * Builds the HTTP request for translating one chat message and declares the response it maps back
 * to. The request carries session, group and message ids plus the message text, and picks its
 * endpoint from the SDK's current environment. The response holds a Status and a Translate result.
 */
package ctrip.android.imlib.sdk.implus.ai;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

/**
 * 消息翻译
 */
public class MsgTransLateAPI {

    public static class MsgTransLateRequest extends IMHttpRequest {
        public MsgTransLateRequest(String sessionId, String groupId, String messageId, String sessionMessageText) {
            this.sessionId = sessionId;
            this.groupId = groupId;
            this.messageId = messageId;
            this.messageTxt = sessionMessageText;
            // The head is attached during construction, so it is already set before url() or
            // path() are used.
            this.setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        public String sessionId;
        public String groupId;
        /**
         * Defaults to "ZH" for every request, because the constructor never sets the target.
         */
        public String target = "ZH";
        public String messageId;
        public String messageTxt;

        @Override
        public String url() {
            // envType is read on each call, so the URL follows the environment at send time, not
            // at construction. FAT and UAT go to their gateways over http; any other value falls
            // through to the https host.
            if (IMSDK.getSDKOptions().envType == EnvType.FAT) {
                return "http://gateway.fws.example/restapi/soa2/11679/json/getMessageTranslate";
            } else if (IMSDK.getSDKOptions().envType == EnvType.UAT) {
                return "http://gateway.uat.example/restapi/soa2/11679/json/getMessageTranslate";
            } else {
                return "https://m.travel.example/restapi/soa2/11679/json/getMessageTranslate";
            }
        }

        @Override
        public String path() {
            // This relative path is returned whatever the environment, unlike url().
            return "11679/getMessageTranslate.json";
        }
    }

    public static class MsgTransLateResponse extends IMHttpResponse {
        public Status status;
        public Translate translate;
    }

}
