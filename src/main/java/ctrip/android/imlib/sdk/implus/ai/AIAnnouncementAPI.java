/*
 * Defines the request and response for fetching service bulletins. The request carries the
 * business unit as a string and picks its gateway address from the SDK's configured environment
 * type. The response returns a status plus a list of AIAnnouncement entries.
 */
package ctrip.android.imlib.sdk.implus.ai;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

import java.util.List;

/**
 * 服务公告 API
 */
public class AIAnnouncementAPI {

    // 拉取服务公告
    public static class GetServiceBulletinRequest extends IMHttpRequest {
        // 业务单元
        public String bizType;

        /**
         * The integer business unit is stored as its decimal string, so 12 is sent as "12", and
         * the fastjson head is set once here at construction.
         */
        public GetServiceBulletinRequest(int bu) {
            this.bizType = String.valueOf(bu);
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            // The environment is read on every call, so the address follows the IMSDK options at
            // the moment the request asks for it: FAT and UAT each get their own gateway, and any
            // other type gets the public host.
            if (IMSDK.getSDKOptions().envType == EnvType.FAT) {
                return "http://gateway.fws.internal.example/restapi/soa2/13500/json/getServiceBulletin";
            } else if (IMSDK.getSDKOptions().envType == EnvType.UAT) {
                return "http://gateway.uat.internal.example/restapi/soa2/13500/json/getServiceBulletin";
            } else {
                return "https://m.travel.example/restapi/soa2/13500/json/getServiceBulletin";
            }
        }

        @Override
        public String path() {
            return "13500/getServiceBulletin.json";
        }
    }

    public static class GetServiceBulletinResponse extends IMHttpResponse {
        public Status status;
        // 服务公告列表
        public List<AIAnnouncement> serviceBulletinList;
    }
}
