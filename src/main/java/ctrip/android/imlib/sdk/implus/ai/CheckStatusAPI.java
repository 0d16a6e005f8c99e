/*
 * Describes two status calls. checkMemberStatus asks about a list of user ids in a group.
 * checkChatStatus asks about a session under a numeric group id, a business type and a profile.
 * Each request picks its endpoint from the SDK environment when url() is called. The chat status
 * response returns mode, eta, agent, waiting texts, members, the session, and the FAQ and comment
 * fields.
 */
package ctrip.android.imlib.sdk.implus.ai;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

import java.util.List;

public class CheckStatusAPI {

    public static class CheckMemberStatusRequest extends IMHttpRequest {
        public String groupId;
        public List<String> uids;

        public CheckMemberStatusRequest(String groupId, List<String> uids) {
            this.groupId = groupId;
            // The caller's list is kept as the same object, so later changes to it show up in the
            // request.
            this.uids = uids;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            // FAT and UAT pick test gateways, and every other envType uses the https address.
            if (IMSDK.getSDKOptions().envType == EnvType.FAT) {
                return "http://gateway.fat.test.example/restapi/soa2/13500/json/checkMemberStatus";
            } else if (IMSDK.getSDKOptions().envType == EnvType.UAT) {
                return "http://gateway.uat.test.example/restapi/soa2/13500/json/checkMemberStatus";
            } else {
                return "https://m.travel.example/restapi/soa2/13500/json/checkMemberStatus";
            }
        }

        @Override
        public String path() {
            return "13500/checkMemberStatus.json";
        }
    }

    public static class CheckMemberStatusResponse extends IMHttpResponse {
        public Status status;
        public List<Member> members;
    }

    public static class CheckChatStatusRequest extends IMHttpRequest {
        public String sessionId;
        /**
         * Held as a long, unlike the string group id of the other request in this file.
         */
        public long groupId;
        public int bizType;
        public String profile;

        public CheckChatStatusRequest(String sessionId, String groupId, int bizType, String profile) {
            try {
                // A group id that is null or not a number only prints the error and leaves groupId
                // at 0. For example, "abc" sends 0, while "12345" sends 12345.
                this.groupId = Long.valueOf(groupId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            this.sessionId = sessionId;
            this.bizType = bizType;
            this.profile = profile;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            if (IMSDK.getSDKOptions().envType == EnvType.FAT) {
                return "http://gateway.fat.test.example/restapi/soa2/13500/json/checkChatStatus";
            } else if (IMSDK.getSDKOptions().envType == EnvType.UAT) {
                return "http://gateway.uat.test.example/restapi/soa2/13500/json/checkChatStatus";
            } else {
                return "https://m.travel.example/restapi/soa2/13500/json/checkChatStatus";
            }
        }

        @Override
        public String path() {
            return "13500/checkChatStatus.json";
        }
    }

    public static class CheckChatStatusResponse extends IMHttpResponse {
        public Status status;
        public int mode;
        public long eta;
        public String agentId;
        public String waitingDesc;
        public long qc;
        public List<Member> members;
        public Session session;
        public boolean isFaq;
        public String notReplyCommentTitle;
        public String notReplyCommentBtn;
        public String waitingComment;
    }
}
