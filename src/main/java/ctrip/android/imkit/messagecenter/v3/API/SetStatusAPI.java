/*
 * Request and empty response for setting the preview status of messages. The request sends a
 * service type ID and the affected message items, and builds its header once when constructed. The
 * endpoint follows the SDK environment at the moment url() is called: FAT and UAT map to test
 * gateways, and everything else maps to production.
 */
package ctrip.android.imkit.messagecenter.v3.API;

import ctrip.android.imkit.messagecenter.v3.model.MsgItem;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

import java.util.List;

public class SetStatusAPI {

    /**
     * 设置消息预览状态
     */
    public static class SetStatusRequest extends IMHttpRequest {

        /**
         * The list is stored as the given reference, not copied, so later changes to it by the
         * caller show up in the request.
         */
        public SetStatusRequest(long TypeID, List<MsgItem> Messages) {
            this.TypeID = TypeID;
            this.Messages = Messages;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        public long TypeID; // 服务类型ID
        public List<MsgItem> Messages; // 消息条目

        @Override
        public String url() {
            return IMSDK.getSDKOptions().envType == EnvType.FAT ? "http://gateway.fws.test.example/restapi/soa2/10612/json/SetAppMessagePreviewStatus" :
                    (IMSDK.getSDKOptions().envType == EnvType.UAT ? "http://gateway.uat.test.example/restapi/soa2/10612/json/SetAppMessagePreviewStatus" :
                            "https://m.shop.example/restapi/soa2/10612/json/SetAppMessagePreviewStatus");
        }

        @Override
        public String path() {
            return "10612/SetAppMessagePreviewStatus.json";
        }
    }

    public static class SetStatusResponse extends IMHttpResponse {

    }
}
