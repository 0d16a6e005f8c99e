/*
 * Requests related-question suggestions. The constructor packs business type, page code, channel
 * and a translated scene into a BU, then copies the rest of the user's query and both tokens.
 * url() chooses the gateway by environment. The response returns the questions plus aiToken and
 * thirdPartytoken fields, named the same as the request's token fields.
 */
package ctrip.android.imlib.sdk.implus.ai;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

import java.util.List;

/**
 * AI相关问题
 */
public class AIQuestionAPI {

    public static class GetRelativeQuestionsRequest extends IMHttpRequest {
        public String groupId;// 分组id
        public String sessionId;// 会话ID
        public BU bu;// 用户选择的业务流程
        public int size;// 推荐问题数量
        public String text;// 用户问题
        public String locale;// 语言
        public int platform = 1;// 1 APP
        public JSONObject item;// itemid
        public String thirdPartytoken;
        public String aiToken;

        public GetRelativeQuestionsRequest(int bizType, String pageCode, String channel, String scene, String groupId, String sessionId,
                                           int size, String text, JSONObject item, String locale, String pmToken, String aiToken) {
            BU bu = new BU();
            bu.bizType = bizType;
            bu.pageCode = pageCode;
            bu.channel = channel;
            // Scene "1" becomes "PS" and "0" becomes "AS"; any other value, null included, leaves
            // bu.scene null.
            if (TextUtils.equals(scene, "1")) {
                bu.scene = "PS";
            } else if (TextUtils.equals(scene, "0")) {
                bu.scene = "AS";
            }
            this.bu = bu;
            this.item = item;
            this.groupId = groupId;
            this.sessionId = sessionId;
            this.size = size;
            this.text = text;
            this.locale = locale;
            // The pmToken parameter is sent under the thirdPartytoken field name.
            this.thirdPartytoken = pmToken;
            this.aiToken = aiToken;

            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            // The environment is checked on each call: FAT and UAT map to their own gateways, and
            // every other type maps to the public host.
            if (IMSDK.getSDKOptions().envType == EnvType.FAT) {
                return "http://gateway.fws.internal.example/restapi/soa2/13500/json/getRelativeQuestions";
            } else if (IMSDK.getSDKOptions().envType == EnvType.UAT) {
                return "http://gateway.uat.internal.example/restapi/soa2/13500/json/getRelativeQuestions";
            } else {
                return "https://m.travel.example/restapi/soa2/13500/json/getRelativeQuestions";
            }
        }

        @Override
        public String path() {
            return "13500/getRelativeQuestions.json";
        }
    }

    public static class GetRelativeQuestionsResponse extends IMHttpResponse {
        public Status status;
        public List<AIQuestion> questions;
        public String aiToken; // 机器人的 token 信息
        public String thirdPartytoken; //第三方
    }
}
