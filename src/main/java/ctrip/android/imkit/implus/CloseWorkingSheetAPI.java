/*
 * Request and response types for the call by which a customer closes a work sheet with an agent in
 * a group. The request sets its fastjson head in the constructor and resolves its URL from the
 * environment. It uses the same service number as SendScoreAPI's score call.
 */
package ctrip.android.imkit.implus;

import ctrip.android.http.BaseHTTPRequest;
import ctrip.android.http.BaseHTTPResponse;
import ctrip.android.imlib.network.CtripHttpClient;
import ctrip.business.config.CtripConfig;

public class CloseWorkingSheetAPI {

    public static class ResponseStatus {

        public String Ack;
    }

    public static class CloseWorkSheetByCustomerResponseType extends BaseHTTPResponse {

        /**
         * Package-private and named like its type; Ack is the only field declared on it.
         */
        ResponseStatus ResponseStatus;
    }

    public static class CloseWorkSheetByCustomerRequestType extends BaseHTTPRequest {

        public String customerUid;
        public String agentUid;
        public String gid;

        /**
         * agentUid comes before customerUid here, the reverse of the field order;
         * IMPlusManager.closeWorkingSheet passes them in this order.
         */
        public CloseWorkSheetByCustomerRequestType(String agentUid,String customerUid, String gid) {
            this.customerUid = customerUid;
            this.agentUid = agentUid;
            this.gid = gid;
            this.setHead(CtripHttpClient.buildRequestHeadForFastjson(null));
        }

        @Override
        public String getUrl() {
            if (CtripConfig.getEnv() == CtripConfig.EnvType.FAT) {
                return "http://gateway.fat.example/restapi/soa2/12721/json/closeWorkSheetByCustomer";
            } else if (CtripConfig.getEnv() == CtripConfig.EnvType.UAT) {
                return "http://gateway.uat.example/restapi/soa2/12721/json/closeWorkSheetByCustomer";
            } else return "https://m.api.example/restapi/soa2/12721/json/closeWorkSheetByCustomer";
        }

        @Override
        public String getPath() {
            return "12721/closeWorkSheetByCustomer.json";
        }
    }
}
