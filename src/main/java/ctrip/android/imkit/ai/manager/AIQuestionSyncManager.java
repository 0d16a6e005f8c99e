/*
 * Fetches related AI questions for text typed into an input box, and waits for typing to pause
 * before asking. syncQA stores the query and its tokens in fields, then schedules syncRunnable on
 * a Handler after syncDelayTime milliseconds; it first cancels any pending run and any in-flight
 * request. When the runnable fires, getAIQuestion builds a request from the constructor settings
 * plus the stored fields, tags each returned question with the queried text and reports the list
 * through RelQCallBack. stop tears down the Handler and runnable, so later syncQA calls schedule
 * nothing.
 */
package ctrip.android.imkit.ai.manager;

import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.implus.ai.AIQuestion;
import ctrip.android.imlib.sdk.implus.ai.AIQuestionAPI;
import ctrip.android.kit.utils.LocaleUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 同步相关推荐问题
 */
public class AIQuestionSyncManager {

    public static int DEFAULT_QA_SIZE = 3;//默认请求推荐数量

    private Handler syncHandler;
    /**
     * Delay in milliseconds. Each syncQA call within this window removes the previous pending run,
     * so typing "a", "ab", "abc" 20 ms apart sends one request, for "abc", 50 ms after the last
     * call.
     */
    private static int syncDelayTime = 50;//摇一遥输入框停止输入后，同步消息间隔

    private int bizType; //REQUIRED
    private String pageCode;
    private String groupId;
    private int qaSize;//相关推荐问题数量
    private String channel;  //可选
    private String preSale; //可选
    private String sessionId;

    private String text;

    public String thirdPartytoken;
    public String aiToken;

    private JSONObject item;

    private RelQCallBack callBack;
    /**
     * Handle returned by sendRequest for the latest request, kept so cancelRequest can cancel it
     * when a newer query or stop arrives.
     */
    private String requestTag;

    private Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            getAIQuestion();
        }
    };

    /**
     * AIQuestion同步相关管理类，适用于输入框跟随相关问题展示的业务
     * @param bizType 业务场景，REQUIRED
     * @param pageCode 主要作用区分是哪个业务页面，REQUIRED
     * @param groupId REQUIRED
     * @param channel 渠道非必传
     * @param qaSize 相关推荐问题数量
     * @param callBack 请求返回的相关推荐问题回调
     */
    public AIQuestionSyncManager(int bizType, String pageCode, String groupId, String channel, String preSale, int qaSize, RelQCallBack callBack) {
        this.bizType = bizType;
        this.pageCode = pageCode;
        this.groupId = groupId;
        this.qaSize = qaSize;
        this.callBack = callBack;

        this.channel = channel;
        this.preSale = preSale;
        // Handler() binds to the Looper of the constructing thread, so the manager must be built
        // on a Looper thread, and syncRunnable, hence getAIQuestion, runs there.
        syncHandler = new Handler();
    }

    public void syncQA(String text, String sessionId, String thirdPartytoken,String aiToken, JSONObject item) {
        // Cancelling first means only the latest call can still produce a request; an empty text
        // also clears a pending one.
        cancelRequest();

        // With no callback nothing is stored or scheduled, since nobody would receive the result.
        if (callBack != null) {
            if (TextUtils.isEmpty(text)) {
                // Empty text reports success with no questions right away, so the caller can clear
                // its list without a network round trip.
                callBack.onRelQBack(IMResultCallBack.ErrorCode.SUCCESS, null,null,null);
            } else {
                this.text = text;
                this.sessionId = sessionId;
                this.thirdPartytoken = thirdPartytoken;
                this.aiToken = aiToken;
                this.item = item;
                if (syncHandler != null && syncRunnable != null) {
                    syncHandler.postDelayed(syncRunnable, syncDelayTime);
                }
            }
        }
    }

    public void getAIQuestion() {
        // Captured at send time so keyWord on the results names the text actually queried, even if
        // a later syncQA replaces this.text before the response arrives.
        final String queryText = this.text;
        String lang = LocaleUtil.getPlaceholder();
        requestTag = IMHttpClientManager.instance().sendRequest(new AIQuestionAPI.GetRelativeQuestionsRequest(bizType, pageCode, channel, preSale, groupId, sessionId, qaSize, text, item, lang,thirdPartytoken,aiToken),
                AIQuestionAPI.GetRelativeQuestionsResponse.class,
                new IMResultCallBack() {
                    @Override
                    public void onResult(IMResultCallBack.ErrorCode errorCode, Object result, Exception exception) {
                        handleResponse(errorCode, (AIQuestionAPI.GetRelativeQuestionsResponse) result, exception);
                    }

                    public void handleResponse(IMResultCallBack.ErrorCode errorCode, AIQuestionAPI.GetRelativeQuestionsResponse response, Exception exception){

                        // Success needs the SUCCESS code, a non-null response and status code 0;
                        // anything else reports FAILED with null values.
                        if (errorCode == IMResultCallBack.ErrorCode.SUCCESS && response != null && response.status != null && response.status.code == 0) {
                            if (response.questions != null && response.questions.size() > 0) {
                                for (AIQuestion item : response.questions) {
                                    if (item != null) {
                                        item.keyWord = queryText;
                                    }
                                }
                            }
                        if (callBack != null) {
                            // The returned tokens go only to the callback; this class itself sets
                            // its token fields only in syncQA. The question list passed here may
                            // be null.
                            callBack.onRelQBack(IMResultCallBack.ErrorCode.SUCCESS,response.questions,response.aiToken,response.thirdPartytoken);
                        }
                        } else{
                            if (callBack != null) {
                                callBack.onRelQBack(IMResultCallBack.ErrorCode.FAILED,null,null,null);
                            }
                        }}
                });
    }

    public void stop() {
        cancelRequest();
        // With both nulled, later syncQA calls remove nothing from the Handler and post nothing,
        // and no code here recreates them.
        syncHandler = null;
        syncRunnable = null;
    }

    /**
     * Builds qaSize locally generated questions from the current text, each with that text as
     * keyWord; a qaSize of 0 or less gives an empty list.
     */
    private List<AIQuestion> makeFakeData() {

        List<AIQuestion> list = new ArrayList<>();
        for (int i = 0; i < qaSize; i++) {
            AIQuestion tmp = new AIQuestion();
            tmp.question = "这是" + text + "的衍生问题 - " + i;
            tmp.keyWord = text;
            list.add(tmp);
        }
        return list;
    }

    private void cancelRequest() {
        if (syncHandler != null && syncRunnable != null) {
            syncHandler.removeCallbacks(syncRunnable);
        }
        IMHttpClientManager.instance().cancelHelperRequest(requestTag);
    }


    public interface RelQCallBack {
        /**
         * errorCode is SUCCESS or FAILED; on failure or empty input the list and both tokens are
         * null.
         */
        void onRelQBack(IMResultCallBack.ErrorCode errorCode, List<AIQuestion> relativeQuestions, String aiToken,String partytoken);
    }
}
