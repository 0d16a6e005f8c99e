/*
 * Builds the HTTP request that fetches the user's public-account conversations, and the response
 * they are parsed into. The request carries lastTimestamp as its only field and gets its head from
 * the IM HTTP client manager when it is constructed. It names its endpoint twice: as a full URL
 * chosen by the SDK's environment, and as a relative path. The response can also be filled with
 * generated data.
 */
package ctrip.android.imkit.pubcov.API;

import ctrip.android.imkit.pubcov.model.PubCovModel;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取公众号会话列表
 */
public class PubCovGet {

    public static class PubCovGetRequest extends IMHttpRequest {

        /**
         * 0 asks for every conversation; a time asks only for those changed after it.
         */
        public long lastTimestamp;

        public PubCovGetRequest(long lastTimestamp) {
            this.lastTimestamp = lastTimestamp;
            // The fast-json head is fetched with a null argument and set once, at construction, so
            // each new request takes whatever head the client manager returns at that moment.
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            // The environment is read on every call. FAT and UAT each get their own test gateway,
            // and any other env type gets the https endpoint.
            return IMSDK.getSDKOptions().envType == EnvType.FAT ? "http://gateway.fws.test.example/restapi/soa2/13500/json/getPubConversations" :
                    (IMSDK.getSDKOptions().envType == EnvType.UAT ? "http://gateway.uat.test.example/restapi/soa2/13500/json/getPubConversations" :
                            "https://m.shop.example/restapi/soa2/13500/json/getPubConversations");
        }

        @Override
        public String path() {
            return "13500/getPubConversations.json";
        }
    }

    public static class PubCovGetResponse extends IMHttpResponse {

        public List<PubCovModel> conversations;

        /**
         * Test-mode data: two public accounts, one counted by number and one by dot.
         */
        public static PubCovGetResponse getFakeData() {
            PubCovGetResponse response = new PubCovGetResponse();
            response.conversations = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (int i = 1; i <= 2; i++) {
                PubCovModel model = new PubCovModel();
                model.pubCode = "pub_test_" + i;
                model.name = "测试公众号" + i;
                model.bizType = 1000 + i;
                // For i = 1 this gives a conversation created one day (86400000 ms) ago with its
                // last message one minute (60000 ms) ago, bizType 1001 and unread 1. For i = 2 it
                // gives two days, two minutes, bizType 1002 and unread 2.
                model.createTime = now - 86400000L * i;
                model.lastTimestamp = now - 60000L * i;
                model.lastMessage = "测试消息" + i;
                model.unreadCount = i;
                model.showUnreadCnt = i == 1;
                response.conversations.add(model);
            }
            return response;
        }
    }
}
