/*
 * Request and response for fetching the message main list. The request sends the tag of the last
 * read message and sets its FastJSON header in the constructor. The response returns one
 * ServiceMessage group, a list of non-service groups, and a LastMessage tag of the same TagMessage
 * type the request takes. The endpoint is chosen from the SDK environment each time url() runs.
 */
package ctrip.android.imkit.messagecenter.v3.API;

import ctrip.android.imkit.messagecenter.v3.model.ServiceMessage;
import ctrip.android.imkit.messagecenter.v3.model.TagMessage;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

import java.util.List;

public class MessageMainListAPI {

    /**
     * 获取消息主列表
     */
    public static class MainListRequest extends IMHttpRequest {

        public MainListRequest(TagMessage LastMessage) {
            this.LastMessage = LastMessage;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        public TagMessage LastMessage; // 最后1条已读消息标识

        @Override
        public String url() {
            // FAT and UAT get test gateways, and any other environment gets the production host.
            return IMSDK.getSDKOptions().envType == EnvType.FAT ? "http://gateway.fws.test.example/restapi/soa2/10612/json/GetAppMessageMainList" :
                    (IMSDK.getSDKOptions().envType == EnvType.UAT ? "http://gateway.uat.test.example/restapi/soa2/10612/json/GetAppMessageMainList" :
                            "https://m.shop.example/restapi/soa2/10612/json/GetAppMessageMainList");
        }

        @Override
        public String path() {
            return "10612/GetAppMessageMainList.json";
        }
    }

    public static class MainListResponse extends IMHttpResponse {

        /**
         * This field is a single object, unlike the list on the next line, despite its plural
         * name.
         */
        public ServiceMessage ServiceMessages;
        public List<ServiceMessage> NonServiceMessages;
        public TagMessage LastMessage;

    }

}
