/*
 * Describes two rating calls: checkScoreStatus, sent with a group and session id, and postScore,
 * which sends a Score built from the caller's rating data. PostScoreRequest copies its many
 * arguments into a nested Score, turning the numeric rating into text and the ScoreType into its
 * string value, and parses optional per-item details from JSON. Each request chooses its endpoint
 * from the SDK environment when url() is called. ScoreType maps both numeric and textual codes to
 * its constants, with UNKNOWN as the fallback.
 */
package ctrip.android.imlib.sdk.implus.ai;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

import java.util.ArrayList;
import java.util.List;

public class ChatScoreAPI {

    public static class CheckScoreStatusRequest extends IMHttpRequest {

        public String groupId;
        public String sessionId;

        public CheckScoreStatusRequest(String groupId, String sessionId) {
            this.groupId = groupId;
            this.sessionId = sessionId;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            // The endpoint is read from envType on every call, so it follows the current SDK
            // options rather than those in force at construction.
            if (IMSDK.getSDKOptions().envType == EnvType.FAT) {
                return "http://gateway.fat.test.example/restapi/soa2/13500/json/checkScoreStatus";
            } else if (IMSDK.getSDKOptions().envType == EnvType.UAT) {
                return "http://gateway.uat.test.example/restapi/soa2/13500/json/checkScoreStatus";
            } else {
                return "https://m.travel.example/restapi/soa2/13500/json/checkScoreStatus";
            }
        }

        @Override
        public String path() {
            return "13500/checkScoreStatus.json";
        }
    }

    public static class PostScoreRequest extends IMHttpRequest {
        public boolean finishChat;
        public String groupId;
        public Score score;

        // scoreDetailsJson 为 ScoreDetail 的 JSON 数组，为空或解析失败时使用空列表
        public PostScoreRequest(ScoreType scoreType,
                                String agentId,
                                String groupId, String sessionId, String messageId,
                                String workSheetId,
                                int scores, String suggestion,
                                String selTags,
                                Boolean isSolved,
                                boolean isAutoReturnScore,
                                String source,
                                String scoreDetailsJson) {
            this.groupId = groupId;
            // The rating data goes into a nested Score, while groupId and finishChat stay on the
            // request itself; the constructor never sets finishChat, so it keeps false.
            score = new Score();
            // scoreType must not be null, since its value is read directly.
            score.scoreType = scoreType.value;
            score.agentId = agentId;
            score.workSheetId = workSheetId;
            score.sessionId = sessionId;
            score.messageId = messageId;
            // The integer rating is sent as text, for example 4 becomes "4".
            score.score = String.valueOf(scores);
            score.suggestion = suggestion;
            score.tags = selTags;
            // isSolved is a Boolean and may stay null, unlike the primitive isAutoReturnScore.
            score.isSolved = isSolved;
            score.isAutoReturnScore = isAutoReturnScore;
            score.triggerSource = source;
            if (TextUtils.isEmpty(scoreDetailsJson)) {
                score.scoreDetails = new ArrayList<>();
            } else {
                try {
                    score.scoreDetails = JSON.parseArray(scoreDetailsJson, ScoreDetail.class);
                } catch (Exception e) {
                    // A malformed array is only printed, and the request is still built with no
                    // details.
                    e.printStackTrace();
                    score.scoreDetails = new ArrayList<>();
                }
            }
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            if (IMSDK.getSDKOptions().envType == EnvType.FAT) {
                return "http://gateway.fat.test.example/restapi/soa2/13500/json/postScore";
            } else if (IMSDK.getSDKOptions().envType == EnvType.UAT) {
                return "http://gateway.uat.test.example/restapi/soa2/13500/json/postScore";
            } else {
                return "https://m.travel.example/restapi/soa2/13500/json/postScore";
            }
        }

        @Override
        public String path() {
            return "13500/postScore.json";
        }
    }

    /**
     * Answer to checkScoreStatus: status, a list of score flags and a scoreMember.
     */
    public static class CheckScoreStatusResponse extends IMHttpResponse {
        public Status status;
        public List<ScoreFlag> scoreFlags;
        public Member scoreMember;
    }

    /**
     * Answer to postScore, adding a chatFinished flag to the status and score flags.
     */
    public static class PostScoreResponse extends IMHttpResponse {
        public Status status;
        public List<ScoreFlag> scoreFlags;
        public boolean chatFinished;
    }

    public static class Score {
        public String scoreType;
        public String agentId;
        public String workSheetId;
        public String sessionId;
        public String messageId;
        public String score;
        public String suggestion;

        /**
         * 代表用户选中的标签
         */
        public String tags;
        public Boolean isSolved;
        public List<ScoreDetail> scoreDetails;

        /**
         * Defaults to false, and the PostScoreRequest constructor always overwrites it.
         */
        public boolean isAutoReturnScore = false;
        // 评价触发源
        public String triggerSource;
    }

    public static class ScoreDetail {
        public String type;
        public int score;
        public String desc;
    }

    /**
     * Each constant's value is its own name and is what gets sent as scoreType. The trailing
     * numbers are the integer codes that getType(int) maps to it.
     */
    public enum ScoreType {
        ROBOT("ROBOT"),//1
        OP("OP"),//3
        VENDOR("VENDOR"),//4
        UNKNOWN("UNKNOWN");

        public String value;

        ScoreType(String scoreType) {
            value = scoreType;
        }

        /**
         * Maps integer codes 1 to ROBOT, 3 to OP and 4 to VENDOR. Any other number, such as 2 or
         * 0, yields UNKNOWN.
         */
        public static ScoreType getType(int scoreType) {
            switch (scoreType) {
                case 1:
                    return ROBOT;
                case 3:
                    return OP;
                case 4:
                    return VENDOR;
                default:
                    return UNKNOWN;
            }
        }

        /**
         * Matches names case-insensitively, so "robot" gives ROBOT, while null or any other text
         * gives UNKNOWN.
         */
        public static ScoreType getType(String type) {
            if ("ROBOT".equalsIgnoreCase(type))
                return ROBOT;
            else if ("OP".equalsIgnoreCase(type))
                return OP;
            else if ("VENDOR".equalsIgnoreCase(type))
                return VENDOR;
            else
                return UNKNOWN;
        }
    }
}
