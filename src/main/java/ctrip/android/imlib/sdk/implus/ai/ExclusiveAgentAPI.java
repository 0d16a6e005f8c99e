/*
 * Defines two request and response pairs: one fetches candidate agents for a business context, and
 * one fetches a single agent by id. GetCandidateAgentsRequest builds a BU the same way
 * StartChatRequest does, then stores the profile and item. Both requests attach the fast-JSON head
 * in the constructor and resolve their endpoint from the SDK environment when url() is called.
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

public class ExclusiveAgentAPI {
    public static class GetCandidateAgentsRequest extends IMHttpRequest {
        public BU bu;
        public String profile;
        public JSONObject item;
        /**
         * The argument order differs from the field order: profile comes last, after item.
         */
        public GetCandidateAgentsRequest(int bizType, String stdPageCode, String source, String sceneCode, JSONObject item, String profile) {
            BU bu = new BU();
            bu.bizType = bizType;
            bu.pageCode = stdPageCode;
            bu.channel = source;
            // sceneCode "1" gives "PS" and "0" gives "AS"; any other value leaves bu.scene unset.
            if(TextUtils.equals(sceneCode, "1")){
                bu.scene = "PS";
            }else if(TextUtils.equals(sceneCode, "0")){
                bu.scene = "AS";
            }
            this.bu = bu;
            this.profile = profile;
            this.item = item;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String path() {
            return "13500/getCandidateAgents.json";
        }

        @Override
        public String url() {
            String url = "https://mobile.example/restapi/soa2/13500/json/getCandidateAgents";
            // FAT and UAT use the gateway hosts over http; every other environment uses the https
            // default.
            if(IMSDK.getSDKOptions().envType == EnvType.FAT){
                url = "http://gateway.fat.example/restapi/soa2/13500/json/getCandidateAgents";
            }else if(IMSDK.getSDKOptions().envType == EnvType.UAT){
                url = "http://gateway.uat.example/restapi/soa2/13500/json/getCandidateAgents";
            }
            return url;
        }
    }

    public static class GetCandidateAgentsResponse extends IMHttpResponse {
        public Status status;
        public List<Agent> agents;
    }

    public static class ViewAgentRequest extends IMHttpRequest {
        public String agentId;
        public ViewAgentRequest(String agentId) {
            this.agentId = agentId;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String path() {
            return "13500/viewAgent.json";
        }

        @Override
        public String url() {
            String url = "https://mobile.example/restapi/soa2/13500/json/viewAgent";
            // Same environment rule as getCandidateAgents.
            if(IMSDK.getSDKOptions().envType == EnvType.FAT){
                url = "http://gateway.fat.example/restapi/soa2/13500/json/viewAgent";
            }else if(IMSDK.getSDKOptions().envType == EnvType.UAT){
                url = "http://gateway.uat.example/restapi/soa2/13500/json/viewAgent";
            }
            return url;
        }
    }

    public static class ViewAgentResponse extends IMHttpResponse {
        public Status status;
        public Agent agent;
    }
}
