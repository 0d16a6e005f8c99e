/*
 * Sends a message to the robot service. RobotMessageRequest wraps a RobotItem together with local
 * and thread ids and a client resource tag, and it chooses its endpoint by environment.
 * RobotMessageResponse returns a status, the server's message id, creation time, session id and an
 * agent flag. AICMD lists the command names and turns incoming keys into a command.
 */
package ctrip.android.imlib.sdk.implus.ai;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.config.IMSDKConfig;
import ctrip.android.imlib.sdk.constant.EnvType;
import ctrip.android.imlib.sdk.implus.AIChatAPI;

public class RobotMessageAPI {

    public static class RobotMessageRequest extends IMHttpRequest {

        public RobotItem robotItem;
        public String source = "app"; // 客户端来源
        /**
         * Built when each request is created, by joining "Android" with the app id, app version
         * and XMPP version using hyphens.
         */
        public String resource = "Android" + "-" + IMSDKConfig.getChatAppID() + "-" + IMSDKConfig.getChatAppVersion() + "-" + IMSDKConfig.currentXmppVersion();
        public String localId;
        public String threadId;

        public RobotMessageRequest(RobotItem robotItem, String localId, String threadId) {
            this.robotItem = robotItem;
            this.localId = localId;
            this.threadId = threadId;
            // The shared head from IMHttpClientManager is set at construction, like the other
            // requests in this package.
            this.setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            // FAT and UAT map to their gateways over http; any other environment uses the https
            // host.
            if (IMSDK.getSDKOptions().envType == EnvType.FAT) {
                return "http://gateway.fws.example/restapi/soa2/13500/json/sendRobotMessage";
            } else if (IMSDK.getSDKOptions().envType == EnvType.UAT) {
                return "http://gateway.uat.example/restapi/soa2/13500/json/sendRobotMessage";
            } else {
                return "https://m.travel.example/restapi/soa2/13500/json/sendRobotMessage";
            }
        }

        @Override
        public String path() {
            return "13500/sendRobotMessage.json";
        }

    }

    public static class RobotMessageResponse extends IMHttpResponse {

        /**
         * This uses AIChatAPI.Status, not the Status class in this package.
         */
        public AIChatAPI.Status status;
        public String localId;
        public long msgCreateTime;
        public String msgId;
        public String sessionId;
        public boolean hasAgent;
    }

    public enum AICMD {
        /**
         * Each constant stores its own name as its cmd string, so getCmd() returns that name.
         */
        FAQ("FAQ"), MATCH("MATCH"), ANSWER("ANSWER"), AGENT("AGENT"),DIRECTAGENT("DIRECTAGENT"), CHANGEAGENT("CHANGEAGENT"),PICTURE("PICTURE"),CARD("CARD"),VIDEO("VIDEO"),VOICE("VOICE"),FILE("FILE"),LOCATION("LOCATION"),SPEECH("SPEECH");
        String cmd;

        AICMD(String cmd) {
            this.cmd = cmd;
        }

        public String getCmd() {
            return cmd;
        }


        /**
         * The match ignores case. Null, empty or "AI" gives MATCH; "agent", "faq", "DirectAgent"
         * and "changeagent" give AGENT, FAQ, DIRECTAGENT and CHANGEAGENT. Anything else gives
         * ANSWER, even a key such as "PICTURE", so the media constants are never returned here.
         */
        public static AICMD getCmdFromKey(String cmd) {
            if (TextUtils.isEmpty(cmd)) {
                return MATCH;
            }
            if (cmd.equalsIgnoreCase("AI")) {
                return MATCH;
            }

            if (cmd.equalsIgnoreCase("AGENT")) {
                return AGENT;
            }

            if (cmd.equalsIgnoreCase("FAQ")) {
                return FAQ;
            }

            if (cmd.equalsIgnoreCase("DirectAgent")) {
                return DIRECTAGENT;
            }

            if(cmd.equalsIgnoreCase("CHANGEAGENT")){
                return CHANGEAGENT;
            }

            return ANSWER;
        }
    }

}
