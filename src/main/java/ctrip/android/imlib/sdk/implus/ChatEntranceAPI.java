/*
 * Defines the request and response types for the chat-entrance call, which fetches group chat
 * information including the group id. The request takes group type, AI parameters, group and
 * thread ids, order info and platform in its constructor. It picks its endpoint from the SDK's
 * environment setting. The response returns session and thread ids, chat status, a status object,
 * group info, two user lists and extra parameters.
 */
package ctrip.android.imlib.sdk.implus;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.http.BaseHTTPRequest;
import ctrip.android.http.BaseHTTPResponse;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.constant.EnvType;

import java.util.List;

/**
 * 拉取群聊信息，获取群Id
 */

public class ChatEntranceAPI {

    public static class ExtParam{
        public String userlevel;
        public String buNeedRobot;
    }

    public static class RoomUser {
        public String uid;
        public String nickName;
        public String avatar;
        public boolean isBot;
        public int role;
    }

    public static class GroupInfo {
        public long groupId;
        public String groupName;
        public int gType;
        public String groupAvatar;
    }

    public static class Status {
        public int code;
        public String msg;
    }

    /**
     * The response adds only public fields to BaseHTTPResponse. Both members and
     * exclusiveAgentList hold RoomUser entries, so agents and regular members share one shape.
     */
    public static class ChatEntranceResponse extends BaseHTTPResponse {
        public String sessionId;
        public String threadId;
        public String chatStatus;
        public Status status;
        public GroupInfo groupInfo;
        public List<RoomUser> members;
        public List<RoomUser> exclusiveAgentList;
        public ExtParam extParams;
    }

    public static class OrderInfo{
        public String pageId;
        public JSONObject extProperty;
    }

    public static class ChatEntranceRequest extends BaseHTTPRequest {
        public int gType;
        public JSONObject aiParams;
        public String groupId;
        public String threadId;
        public OrderInfo orderInfo;
        public String platForm;

        /**
         * Arguments are stored as given, with no null or range checks. The head is built last,
         * from the shared IMHttpClientManager instance with a null argument.
         */
        public ChatEntranceRequest(int gType, JSONObject aiParams, String groupId,String threadId,OrderInfo orderInfo,String platForm) {
            this.gType = gType;
            this.aiParams = aiParams;
            this.groupId = groupId;
            this.threadId = threadId;
            this.orderInfo = orderInfo;
            this.platForm = platForm;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String getUrl() {
            // The SDK options are read again on every call, so changing envType changes later
            // URLs. FAT and UAT go to their plain-http gateways, and every other value falls
            // through to the https address.
            if (IMSDK.getSDKOptions().envType == EnvType.FAT) {
                return "http://gateway.fws.example/restapi/soa2/13500/json/chatEntrance";
            }else if (IMSDK.getSDKOptions().envType == EnvType.UAT) {
                return "http://gateway.uat.example/restapi/soa2/13500/json/chatEntrance";
            }
            return "https://m.app.example/restapi/soa2/13500/json/chatEntrance";
        }

        @Override
        public String getPath() {
            // This relative path repeats the service number and operation name used in the URL, so
            // a change to one has to be matched in the other.
            return "13500/chatEntrance.json";
        }
    }
}
