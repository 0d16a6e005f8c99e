/*
 * Defines the request and response types for a customer closing a worksheet. The request carries
 * agent and customer uids, a group id and an auto-invite flag, and chooses its endpoint by SDK
 * environment. The response reports whether customer closing is disallowed and the worksheet id.
 */
package ctrip.android.imlib.sdk.implus;

import ctrip.android.http.BaseHTTPRequest;
import ctrip.android.http.BaseHTTPResponse;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.constant.EnvType;

/**
 * 关闭工单
 */

public class CloseWorkingSheetAPI {

    public static class ResponseStatus{
        public String Ack;
    }

    public static class CloseWorkSheetByCustomerResponseType extends BaseHTTPResponse{
        public boolean disallowCloseByCustomer;
        public long worksheetId;
        /**
         * This field has no access modifier, so unlike the other response fields it is only
         * reachable from code in this package.
         */
        ResponseStatus ResponseStatus;
    }

    public static class CloseWorkSheetByCustomerRequestType extends BaseHTTPRequest {


        /**
         * The constructor never sets this flag, so it stays false unless a caller assigns the
         * public field after construction.
         */
        public boolean isAutoInvite = false;
        public String agentUid;
        public String customerUid;
        public String gid;


        public CloseWorkSheetByCustomerRequestType(String agentUid, String customerUid, String gid) {
            this.agentUid = agentUid;
            this.customerUid = customerUid;
            this.gid = gid;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String getUrl() {

            // FAT and UAT map to their own gateways, and any other environment value gets the
            // https address.
            if (IMSDK.getSDKOptions().envType == EnvType.FAT) {
                return "http://gateway.fws.example/restapi/soa2/12721/json/closeWorkSheetByCustomer";
            }else if (IMSDK.getSDKOptions().envType == EnvType.UAT) {
                return "http://gateway.uat.example/restapi/soa2/12721/json/closeWorkSheetByCustomer";
            }

            return "https://m.app.example/restapi/soa2/12721/json/closeWorkSheetByCustomer";
        }

        @Override
        public String getPath() {
            // The service number and operation name here must stay in step with those in getUrl.
            return "12721/closeWorkSheetByCustomer.json";
        }
    }
}
