/*
 * Request and empty response for a one-tap "mark all read" call. The request carries the tag of
 * the last read message and builds its header in the constructor. url() reads the SDK environment
 * on each call: FAT and UAT go to test gateways, and every other value goes to production.
 */
package ctrip.android.imkit.messagecenter.v3.API;

import ctrip.android.imkit.messagecenter.v3.model.TagMessage;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

/**
 *  将所有未读信息修改为已读
 */
public class ClearUnreadAPI {


    /**
     * 一键已读
     */
    public static class ClearUnreadRequest extends IMHttpRequest {

        public ClearUnreadRequest(TagMessage LastMessage) {
            this.LastMessage = LastMessage;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }


        /**
         * The tag pairs a send time with a message ID. A null tag is stored without a check.
         */
        public TagMessage LastMessage; // 最后1条已读消息标识

        @Override
        public String url() {
            return IMSDK.getSDKOptions().envType == EnvType.FAT ? "http://gateway.fws.test.example/restapi/soa2/10612/json/ClearAppAllMessages" :
                    (IMSDK.getSDKOptions().envType == EnvType.UAT ? "http://gateway.uat.test.example/restapi/soa2/10612/json/ClearAppAllMessages" :
                            "https://m.shop.example/restapi/soa2/10612/json/ClearAppAllMessages");
        }

        @Override
        public String path() {
            return "10612/ClearAppAllMessages.json";
        }
    }

    public static class ClearUnreadResponse extends IMHttpResponse {

    }
}
