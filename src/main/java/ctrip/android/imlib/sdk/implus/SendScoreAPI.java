/*
 * Defines the request type for submitting a score, plus an empty response type. A ScoreType enum
 * supplies the score-type string. The request stores the score target's ids, the score, a
 * suggestion and tags, and selects its endpoint from the SDK environment.
 */
package ctrip.android.imlib.sdk.implus;

import ctrip.android.http.BaseHTTPRequest;
import ctrip.android.http.BaseHTTPResponse;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.constant.EnvType;

/**
 * 评分接口
 */

public class SendScoreAPI {

    /**
     * The response declares no fields of its own, so callers get only what BaseHTTPResponse
     * provides.
     */
    public static class AddScoreResponseType extends BaseHTTPResponse {

    }


    /**
     * Each constant carries a string equal to its own name, for example ROBOT holds "ROBOT". The
     * request keeps that string rather than the enum value.
     */
    public enum ScoreType {
        WORKSHEET("WORKSHEET"), ROBOT("ROBOT"), MESSAGE("MESSAGE");

        String value;

        ScoreType(String value) {
            this.value = value;
        }
    }

    public static class AddScoreRequestType extends BaseHTTPRequest {
        public String scoreType;
        public String serviceType;
        public long groupId;
        public String customerUid;
        public String sessionId;
        public String messageId;
        public long workSheetId;
        public int score;
        public String suggestion;
        public String tags;
        public boolean isAutoReturnScore = false;


        /**
         * type is dereferenced on the first line, so passing null throws NullPointerException
         * before any field or the head is set. Every argument, including isAutoReturnScore,
         * overwrites its field, so the false initializer has no effect for instances built here.
         */
        public AddScoreRequestType(ScoreType type, String serviceType, long groupId, String customerUid, String
                sessionId, String messageId, long workSheetId, int score, String suggestion, String tags, boolean isAutoReturnScore) {
            scoreType = type.value;
            this.serviceType = serviceType;
            this.groupId = groupId;
            this.customerUid = customerUid;
            this.sessionId = sessionId;
            this.messageId = messageId;
            this.workSheetId = workSheetId;
            this.score = score;
            this.suggestion = suggestion;
            this.tags = tags;
            this.isAutoReturnScore = isAutoReturnScore;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));

        }

        @Override
        public String getUrl() {
            // As in the other APIs, FAT and UAT get their gateways and all other environments the
            // https address.
            if (IMSDK.getSDKOptions().envType == EnvType.FAT) {
                return "http://gateway.fws.example/restapi/soa2/12721/json/addScore";
            }else if (IMSDK.getSDKOptions().envType == EnvType.UAT) {
                return "http://gateway.uat.example/restapi/soa2/12721/json/addScore";
            }

            return "https://m.app.example/restapi/soa2/12721/json/addScore";
        }

        @Override
        public String getPath() {
            // The service number is shared with the close-worksheet API, and the operation name
            // matches the one in getUrl.
            return "12721/addScore.json";
        }
    }
}
