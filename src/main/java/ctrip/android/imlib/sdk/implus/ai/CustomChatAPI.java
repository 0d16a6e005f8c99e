/*
 * Defines the request and response shapes for starting and finishing a chat. StartChatRequest
 * folds its scalar arguments into a BU and a Mode.RequestMode before storing them, while
 * FinishChatRequest stores its arguments as given; both attach the fast-JSON head in the
 * constructor. Each request picks its endpoint from the SDK environment at the moment url() is
 * called, so a change of environment after construction still changes the host. The two response
 * classes only hold the fields of the decoded reply.
 */
package ctrip.android.imlib.sdk.implus.ai;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

import java.util.List;

public class CustomChatAPI {
    public static class StartChatRequest extends IMHttpRequest {
        public BU bu;
        public String groupId;
        public String groupTitle;
        /**
         * Starts as "app" and no constructor argument changes it; the source argument goes into
         * bu.channel instead.
         */
        public String source = "app";
        public String agentId;
        public String threadId;
        public Mode.RequestMode mode;
        public JSONObject item;
        public StartChatRequest(int bizType, String groupId, String groupTitle, String source, String sceneCode,
                                String scene, String agentId, String threadId, String stdPageCode, JSONObject extension, JSONObject item){
            BU bu = new BU();
            bu.bizType = bizType;
            bu.pageCode = stdPageCode;
            bu.channel = source;
            // sceneCode "1" gives scene "PS" and "0" gives "AS"; any other value, null included,
            // leaves bu.scene unset.
            if(TextUtils.equals(sceneCode, "1")){
                bu.scene = "PS";
            }else if(TextUtils.equals(sceneCode, "0")){
                bu.scene = "AS";
            }
            this.bu = bu;
            this.item = item;
            this.groupId = groupId;
            this.groupTitle = groupTitle;
            this.agentId = agentId;
            this.threadId = threadId;
            // The mode starts from the extension object. agentMode is 2 only when scene equals "1"
            // (for example "1" gives 2, while "0" or null gives -1), and aiMode is set to 3 in
            // every case.
            Mode.RequestMode mode = new Mode.RequestMode(extension);
            mode.agentMode = TextUtils.equals(scene, "1") ? 2 : -1;
            mode.aiMode = 3;
            this.mode = mode;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String path() {
            return "13500/startChat.json";
        }

        @Override
        public String url() {
            String url = "https://mobile.example/restapi/soa2/13500/json/startChat";
            // FAT and UAT switch to the gateway hosts over http; every other environment keeps the
            // https default. The environment is read again on each call.
            if(IMSDK.getSDKOptions().envType == EnvType.FAT){
                url = "http://gateway.fat.example/restapi/soa2/13500/json/startChat";
            }else if(IMSDK.getSDKOptions().envType == EnvType.UAT){
                url = "http://gateway.uat.example/restapi/soa2/13500/json/startChat";
            }
            return url;
        }
    }

    public static class StartChatResponse extends IMHttpResponse {
        public Status status;
        public Session session;
        public Group group;
        public List<Member> members;
        public BU bu;
        public String threadId;
        public int switchHumanEntry;
        public String lastMsgIdInDB;
        public String replaceBiztype;
        public JSONObject item;
    }

    public static class FinishChatRequest extends IMHttpRequest {
        public String groupId;
        public String agentId;
        public String sessionId;
        public boolean needScoreMessage;
        public int cancel;
        public FinishChatRequest(String groupId, String agentId, String sessionId, boolean needScoreMessage, int cancel){
            this.groupId = groupId;
            this.agentId = agentId;
            this.sessionId = sessionId;
            this.needScoreMessage = needScoreMessage;
            this.cancel = cancel;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String path() {
            return "13500/finishChat.json";
        }

        @Override
        public String url() {
            String url = "https://mobile.example/restapi/soa2/13500/json/finishChat";
            // Same environment rule as startChat: FAT and UAT use the gateway hosts, and anything
            // else uses the https default.
            if(IMSDK.getSDKOptions().envType == EnvType.FAT){
                url = "http://gateway.fat.example/restapi/soa2/13500/json/finishChat";
            }else if(IMSDK.getSDKOptions().envType == EnvType.UAT){
                url = "http://gateway.uat.example/restapi/soa2/13500/json/finishChat";
            }
            return url;
        }
    }

    public static class FinishChatResponse extends IMHttpResponse {
        public Status status;
        public String cancelResult;
        /**
         * Starts at -1 rather than Java's default of 0.
         */
        public int cancelResultCode = -1;
        public List<ScoreFlag> scoreFlags;
        public boolean chatFinished;
    }
}
