/*
 * Describes a startCounsel HTTP call and the data it exchanges. StartCounselRequest packs the
 * content-type code, group type, business type, partner id, a combined order string and the
 * referer, attaches a common request head, and picks its endpoint from the current environment.
 * StartCounselResponse carries a Status and a Conversation, and the Conversation nests a GroupInfo
 * holding the member list. VoipExtra is a separate field holder for call-related details.
 */
package ctrip.android.imkit.implus;

import ctrip.android.http.BaseHTTPRequest;
import ctrip.android.http.BaseHTTPResponse;
import ctrip.android.imlib.chatenum.ConversationType;
import ctrip.android.imlib.network.CtripHttpClient;
import ctrip.business.config.CtripConfig;

import java.util.List;

public class StartCounselAPI {

    public static class VoipExtra {
        public String userCount;
        public String buType;
        public String chatId;
        public String threadId;
        public String orderId;
        public String orderType;
        public String valid;
        public ConversationType conversationType;
        public int type;
    }

    public static class GroupMember {
        public String jid;
        public int state;
        public String name;
        public String uid;
        public String avatar;
        public int valid;
        public int role;
        public String opNum;
    }

    public static class GroupInfo {
        public List<GroupMember> members;
        public long gid;
    }

    public static class Conversation {
        public String partnerJid;
        public String name;
        public int gType;
        public long cid;
        public int userCount;
        public String threadId;
        public String avatar;
        public String chatType;
        public String buType;

        public GroupInfo group;
    }

    public static class Status {
        public String msg;
        public String code;
    }

    public static class StartCounselResponse extends BaseHTTPResponse {
        public Status status;
        public Conversation conversation;
    }

    /**
     * Each constant carries the int that the request sends as contentType: IM sends 0 and VOIP
     * sends 128.
     */
    public enum ContentType {
        IM(0), VOIP(128);
        int value;

        ContentType(int value) {
            this.value = value;
        }
    }

    public static class StartCounselRequest extends BaseHTTPRequest {
        public int contentType;
        public String buType = "";
        public String orderInfo;
        public int gType;
        public String partnerId;
        public String chatType = "groupchat";
        public String referer;
        public int priority = 0;

        /**
         * contentType must not be null, because its value is read directly. buType and partnerId
         * overwrite the field defaults, and chatType and priority keep theirs.
         */
        public StartCounselRequest(ContentType contentType, int gType, String buType, String partnerId, String orderId, String orderType, String referer) {
            this.contentType = contentType.value;
            this.gType = gType;
            this.buType = buType;
            this.partnerId = partnerId;
            this.referer = referer;
            // Joins order id and type with a comma, so "123" and "hotel" give "123,hotel". A null
            // part becomes the text "null" through string concatenation.
            orderInfo = orderId + "," + orderType;
            setHead(CtripHttpClient.buildRequestHeadForFastjson(null));
        }

        @Override
        public String getUrl() {
            // Only FAT and UAT get their own gateway hosts. Every other environment, production
            // included, gets the https host.
            if (CtripConfig.getEnv() == CtripConfig.EnvType.FAT) {
                return "http://gateway.fat.example/restapi/soa2/11679/json/startCounsel";
            } else if (CtripConfig.getEnv() == CtripConfig.EnvType.UAT) {
                return "http://gateway.uat.example/restapi/soa2/11679/json/startCounsel";
            } else {
                return "https://m.example/restapi/soa2/11679/json/startCounsel";
            }
        }

        @Override
        public String getPath() {
            // Returns a relative path naming the same service number and method as the URL.
            return "11679/startCounsel.json";
        }
    }
}
