/*
 * Request and response shapes for three AI chat calls (start, send a message, finish), each
 * request knowing its own endpoint. Every request class sets a fastjson request head in its
 * constructor and picks its URL from the current environment: FAT, UAT, or anything else, which
 * goes to the production host. IMPlusManager builds the start and send requests and hands them to
 * SOAHTTPHelper with the matching response class. It then reads the response fields back, treating
 * a Status code of 0 as success for the start call.
 */
package ctrip.android.imkit.implus;

import ctrip.android.http.BaseHTTPRequest;
import ctrip.android.http.BaseHTTPResponse;
import ctrip.android.imlib.CTChatSDKConfig;
import ctrip.android.imlib.network.CtripHttpClient;
import ctrip.business.config.CtripConfig;

import java.util.List;

public class AIChatAPI {

    /**
     * Server result carried by the response types; IMPlusManager checks code against 0 before
     * reading the rest of a start-chat reply.
     */
    public static class Status {
        public int code;
        public String msg;
    }

    /**
     * groupId is what opens the chat screen; a value of 0 makes the manager report failure
     * instead.
     */
    public static class GroupInfo {

        public long groupId;
        public String groupName;
        public int gType;
        public String groupAvatar;
        public boolean needBot;
    }

    public static class User {

        public String uid;
        public String nickName;
        public String avatar;
        public boolean isBot;
    }

    /**
     * When needAIChat is false, the manager falls back to a human counsel request; when it is
     * true, members decides whether the chat opens in bot-only mode.
     */
    public static class StartAIChatResponseType extends BaseHTTPResponse {

        public Status status;

        public GroupInfo groupInfo;
        public boolean needAIChat;
        /**
         * Any non-null member with isBot false turns off the bot-only flag passed to the chat
         * screen; null entries are skipped.
         */
        public List<User> members;

    }

    public static class OrderInfo {

        public String id;
        public String type;
        public String ext;
        public String title;

    }

    public static class AcdInfo {
        public String buType; //业务类型
        public String partnerId;
        public String threadId;
        public int priority;
        public int contentType;
    }

    public static class StartAIChatRequestType extends BaseHTTPRequest {

        /**
         * The only constructor assigns every field, so these starting values are always replaced
         * by its arguments, null included.
         */
        public int gType = 1110;
        public String buType = "";
        /**
         * The manager fills this from the session or partner id text parsed as a long, and from 0
         * when that text is empty.
         */
        public long groupId;
        public OrderInfo orderInfo;
        public AcdInfo acdInfo;

        public StartAIChatRequestType(int gType, String buType, long groupId, OrderInfo orderInfo, AcdInfo acdInfo) {
            this.gType = gType;
            this.buType = buType;
            this.groupId = groupId;
            this.orderInfo = orderInfo;
            this.acdInfo = acdInfo;
            // Done in the constructor so every instance carries the head; each request class here
            // repeats this step.
            this.setHead(CtripHttpClient.buildRequestHeadForFastjson(null));
        }

        @Override
        public String getUrl() {
            // getEnv is read on each call, so the URL follows the environment at send time rather
            // than at construction.
            if (CtripConfig.getEnv() == CtripConfig.EnvType.FAT) {
                return "http://gateway.fat.example/restapi/soa2/13500/json/startAIChat";
            } else if (CtripConfig.getEnv() == CtripConfig.EnvType.UAT) {
                return "http://gateway.uat.example/restapi/soa2/13500/json/startAIChat";
            } else return "https://m.api.example/restapi/soa2/13500/json/startAIChat";
        }

        @Override
        public String getPath() {
            // Relative form of the same endpoint: service number, then method name.
            return "13500/startAIChat.json";
        }
    }
    public static class SendAIChatMessageResponseType extends BaseHTTPResponse {

        public Status status;

        public String localId;
        public String msgId;
        public long msgCreateTime;
        public boolean hasAgent;
    }

    public static class SendAIChatMessageRequestType extends BaseHTTPRequest {

        /**
         * Like the other starting values here, this is replaced by the constructor's localId; the
         * manager passes its roomId argument into it.
         */
        public String localId = "";
        public long groupId;
        public int msgType;
        public int gType;
        public String buType;
        public String body;
        /**
         * Evaluated when the object is created, before the constructor body runs, joining the
         * SDK's app id, app version and XMPP version with hyphens after "Android".
         */
        public String resource = "Android-" + CTChatSDKConfig.getChatAppID() + "-" + CTChatSDKConfig.getChatAppVersion() + "-" + CTChatSDKConfig.currentXmppVersion();
        public String threadId = "";

        public SendAIChatMessageRequestType(String localId, long groupId, int msgType, int gType, String buType, String body, String threadId) {
            this.localId = localId;
            this.groupId = groupId;
            this.msgType = msgType;
            this.gType = gType;
            this.buType = buType;
            this.body = body;
            this.threadId = threadId;
            this.setHead(CtripHttpClient.buildRequestHeadForFastjson(null));
        }

        @Override
        public String getUrl() {
            if (CtripConfig.getEnv() == CtripConfig.EnvType.FAT) {
                return "http://gateway.fat.example/restapi/soa2/13500/json/SendAIChatMessage";
            } else if (CtripConfig.getEnv() == CtripConfig.EnvType.UAT) {
                return "http://gateway.uat.example/restapi/soa2/13500/json/SendAIChatMessage";
            } else return "https://m.api.example/restapi/soa2/13500/json/SendAIChatMessage";
        }

        @Override
        public String getPath() {
            return "13500/sendAIChatMessage.json";
        }
    }
    public static class FinishAIChatResponseType extends BaseHTTPResponse {

        public Status status;
    }

    public static class FinishAIChatRequestType extends BaseHTTPRequest {

        public long groupId; //机器人会话ID

        public FinishAIChatRequestType(long groupId) {
            this.groupId = groupId;
            this.setHead(CtripHttpClient.buildRequestHeadForFastjson(null));
        }

        @Override
        public String getUrl() {
            if (CtripConfig.getEnv() == CtripConfig.EnvType.FAT) {
                return "http://gateway.fat.example/restapi/soa2/13500/json/finishAIChat";
            } else if (CtripConfig.getEnv() == CtripConfig.EnvType.UAT) {
                return "http://gateway.uat.example/restapi/soa2/13500/json/finishAIChat";
            } else return "https://m.api.example/restapi/soa2/13500/json/finishAIChat";
        }

        @Override
        public String getPath() {
            return "13500/finishAIChat.json";
        }
    }

}
