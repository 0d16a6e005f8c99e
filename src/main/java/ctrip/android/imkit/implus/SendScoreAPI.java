/*
 * Request type for submitting a score, suggestion and tags for a work sheet, plus its response
 * type. Like the other request types here, it sets a fastjson head in its constructor and chooses
 * its URL by environment. IMPlusManager.addScore sends it.
 */
package ctrip.android.imkit.implus;

import ctrip.android.http.BaseHTTPRequest;
import ctrip.android.http.BaseHTTPResponse;
import ctrip.android.imlib.network.CtripHttpClient;
import ctrip.business.config.CtripConfig;

public class SendScoreAPI {

    /**
     * Declares no fields, so callers see only what BaseHTTPResponse carries.
     */
    public static class AddScoreResponseType extends BaseHTTPResponse {
   
    }

    public static class AddScoreRequestType extends BaseHTTPRequest {

        public long workSheetId;
        public int score;
        public String suggestion;
        public String tags;

        public AddScoreRequestType(long workSheetId, int score, String suggestion, String tags) {
            this.workSheetId = workSheetId;
            this.score = score;
            this.suggestion = suggestion;
            this.tags = tags;
            this.setHead(CtripHttpClient.buildRequestHeadForFastjson(null));
        }

        @Override
        public String getUrl() {
            if (CtripConfig.getEnv() == CtripConfig.EnvType.FAT) {
                return "http://gateway.fat.example/restapi/soa2/12721/json/addScore";
            } else if (CtripConfig.getEnv() == CtripConfig.EnvType.UAT) {
                return "http://gateway.uat.example/restapi/soa2/12721/json/addScore";
            } else return "https://m.api.example/restapi/soa2/12721/json/addScore";
        }

        @Override
        public String getPath() {
            return "12721/addScore.json";
        }
    }
}
