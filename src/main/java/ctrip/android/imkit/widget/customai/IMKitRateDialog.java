/*
 * Groups a rating listener interface and two data types used when rating a chat session; the outer
 * class itself holds no state or behaviour.
 */
package ctrip.android.imkit.widget.customai;

import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.implus.ai.ChatScoreAPI;

public class IMKitRateDialog {

    /**
     * onSubmit carries the submit result code and whether the session is closed; onCancel is the
     * path taken without a submit.
     */
    public interface OnRateListener {
        public void onSubmit(IMResultCallBack.ErrorCode errorCode, boolean isSessionClosed);
        public void onCancel();
    }

    /**
     * Describes the service party being rated; IMKitAbstractRatingContent2 reads isBot to choose
     * between robot and agent fallback questions.
     */
    public static class ServiceUser {

        /**
         * 用户的chatid
         */
        public String chatId;

        /**
         * 用户的id
         */
        public String uid;

        /**
         * 客服名字
         */
        public String name;

        /**
         * 用户头像url
         */
        public String avatar;

        /**
         * 是否是为机器人
         */
        public boolean isBot;

        /**
         * 是否为专属客服
         */
        public boolean isExclusive;

        /**
         * 是否为供应商
         */
        public boolean isSupplier;
    }

    /**
     * Filled in while the user rates and then submitted; solved is written by the
     * solved/not-solved toggle built in IMKitAbstractRatingContent2.
     */
    public static class SubmitRateModel {

        public String sessionId;        //评价会话id

        public String groupId;

        public String agentId;          //客服id

        public String serviceType;      //服务类型

        public int score;

        public ChatScoreAPI.ScoreType scoreType; //评价类型

        /**
         * Defaults to an empty string, not null.
         */
        public String tags = "";

        public int bizType;             //业务id

        public String messageId;

        public String triggerSource;    //评价打开触发源

        public String workSheetId;      //工单id

        public String suggestions;      //留言

        /**
         * Boxed, so it stays null until the solved toggle sets true or false.
         */
        public Boolean solved;

        public int solvedCode;

        public boolean isAutoReturnScore;
    }
}
