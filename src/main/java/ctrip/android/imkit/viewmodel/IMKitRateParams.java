/*
 * Groups the types used when rating a service session. OnRateListener reports whether a rating was
 * submitted or closed. SubmitRateModel holds the fields of one rating submission. ServiceUser
 * describes the person or bot being rated.
 */
package ctrip.android.imkit.viewmodel;

import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.implus.ai.ChatScoreAPI;

public class IMKitRateParams {

    public interface OnRateListener {
        /**
         * 评价结束回调
         *
         * @param code         提交评价的 ErrorCode
         */
        void onSubmit(IMResultCallBack.ErrorCode code, boolean isSolvedLive);

        /**
         * 关闭评价
         */
        void onCancel();
    }

    /**
     * Mutable holder with public fields and no validation; callers fill it before submitting.
     */
    public static class SubmitRateModel {
        // 评价类型
        public ChatScoreAPI.ScoreType scoreType;

        public String agentId;
        public String groupId;
        public String sessionId;
        public String messageId;
        // 满意度
        public int score;

        /**
         * Starts as an empty string rather than null, so it stays non-null unless a caller assigns
         * null.
         */
        public String tags = "";
        public int solvedCode;
        public String suggestions;
        public int bizType;
        /**
         * 工单id
         */
        public String workSheetId;
        /**
         * Boxed Boolean, so it can be null as well as true or false, independent of solvedCode.
         */
        public Boolean solved;

        // 评价来源
        public String triggerSource;

    }

    /**
     * 评价用户信息
     */
    public static class ServiceUser {
        public String uid, name, avatar;
        //是否为AI用户，默认false
        public boolean isBot;
        //是否为供应商，默认false
        public boolean isSupplier;
        public boolean isExclusive;

        public String chatId;
    }
}
