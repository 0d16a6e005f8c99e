/*
 * Request and response types for two message-clearing HTTP calls: one sends a service type ID with
 * a list of message items to clear, the other sends no body fields and asks the server to mark all
 * unread chat messages read. Each request sets its header once, in its constructor, from the HTTP
 * client manager's FastJSON head. Each one picks its endpoint from the SDK environment every time
 * url() is called. Neither response type adds fields to the base response.
 */
package ctrip.android.imkit.messagecenter.v3.API;

import ctrip.android.imkit.messagecenter.v3.model.MsgItem;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

import java.util.List;

public class ClearMessageAPI {

    /**
     * 清除指定消息
     */
    public static class ClearMsgRequest extends IMHttpRequest {

        /**
         * Both values are stored as given, with no null or empty check, so an empty Messages list
         * is still sent.
         */
        public ClearMsgRequest(long TypeID, List<MsgItem> Messages) {
            this.TypeID = TypeID;
            this.Messages = Messages;
            // The head is built here, so it reflects client state when the request is created, not
            // when it is sent.
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        public long TypeID; // 服务类型ID
        public List<MsgItem> Messages; // 消息条目

        @Override
        public String url() {
            // FAT and UAT each map to their own test gateway. Any other envType, including null,
            // falls through to the production host.
            return IMSDK.getSDKOptions().envType == EnvType.FAT ? "http://gateway.fws.test.example/restapi/soa2/10612/json/ClearAppMessages" :
                    (IMSDK.getSDKOptions().envType == EnvType.UAT ? "http://gateway.uat.test.example/restapi/soa2/10612/json/ClearAppMessages" :
                            "https://m.shop.example/restapi/soa2/10612/json/ClearAppMessages");
        }

        @Override
        public String path() {
            // The relative path names the same operation as the tail of url().
            return "10612/ClearAppMessages.json";
        }
    }

    public static class ClearMsgResponse extends IMHttpResponse {

    }

    /**
     * 把所有的未读消息变为已读
     */
    public static class ClearChatRequest extends IMHttpRequest {

        public ClearChatRequest() {
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            // Same three-way environment choice as ClearMsgRequest, but under a different service
            // path.
            return IMSDK.getSDKOptions().envType == EnvType.FAT ? "http://gateway.fws.test.example/restapi/soa2/11679/json/clearUserAllUnreadMsgs" :
                    (IMSDK.getSDKOptions().envType == EnvType.UAT ? "http://gateway.uat.test.example/restapi/soa2/11679/json/clearUserAllUnreadMsgs" :
                            "https://m.shop.example/restapi/soa2/11679/json/clearUserAllUnreadMsgs");
        }

        @Override
        public String path() {
            return "11679/clearUserAllUnreadMsgs.json";
        }

    }

    public static class ClearChatResponse extends IMHttpResponse {

    }
}
