/*
 * Turns the JSON of an AI answer message into the model a chat cell renders: tokens, flags,
 * questions, menu entries, page count, view height and a list of answer parts. parseJson is the
 * only builder. It reads tokens and flags, splits questions from menu entries, sizes the question
 * view, and then builds answers from decorate nodes or from the plain answer text. parseAnswer
 * walks each decorate tree and lays clickable or colored spans over one shared SpannableString,
 * tracking its position in Answer.spannableIndex. Clicks are routed by link type to an
 * agent-transfer event, browser, mail, phone, presenter callbacks or doAIAction prompts, and most
 * of them are logged through logAIAnswer.
 */
package ctrip.android.imkit.viewmodel;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.alibaba.fastjson.JSON;

import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.events.AIChatQuestionEvent;
import ctrip.android.imkit.widget.ChatClickableSpan;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.implus.AIMsgModel;
import ctrip.android.imlib.sdk.implus.ai.AIQModel;
import ctrip.android.imlib.sdk.implus.ai.RobotMessageAPI;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.IMDialogHelper;
import ctrip.android.kit.utils.StringResUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatQAMessageModel implements ChatFaqImp{
    /**
     * AI token
     */
    public String aiToken;
    /**
     * 第三方token
     */
    public String thirdPartyToken;
    /**
     * 问题集合标题
     */
    public String qasTitle;
    /**
     * 是否有转人工按钮
     */
    public boolean showAgentTransferButton;
    /**
     * 是否有继续询问按钮(AI)
     */
    public boolean showAskMoreButton;
    /**
     * 是否有查订单按钮
     */
    public boolean showOrderButton;

    /**
     * 问题集合列表
     */
    public List<AIQModel> qasList;

    /**
     * Menu-category entries split out of qasList. It is an empty list when the older
     * questions/qGuids format is used.
     */
    public List<AIQModel> menuList;
    /**
     * Pages of 8 questions each. It stays 1 without questions.
     */
    public int pageNum = 1;
    /**
     * Pixel height of the question view.
     */
    public int qaViewHeight;
    /**
     * passThrough
     */
    public String passThrough;

    /**
     * Numeric oid read from the aiToken JSON, passed to the view for click types 4 and 5. It stays
     * 0 when the oid is missing or is not a number.
     */
    public long answerOrd;

    public String aiAgentSource;

    /**
     * True when aiAgentSource is empty or equals a fixed source name, ignoring case.
     */
    public boolean aiFromCtrip;

    /**
     * Read from the leisure flag. It is false when the flag is missing.
     */
    public boolean isLeisure;

    /**
     * Message this model was parsed from. It supplies the message id, local id and business type
     * for calls and logs, and it may be null.
     */
    public ImkitChatMessage currentMsg;

    /**
     * Session id passed to parseJson. Click type 6 falls back to the presenter's session id when
     * this is empty.
     */
    public String msgSessionId;
    /**
     * 最外层的答案
     */
    public List<Answer> wholeAnswers = new ArrayList<>();
    /**
     * 图片url
     */
    public List<String> imagesUrl;
    /**
     * 相关推荐
     */
    public boolean hasRecommendation;
    /**
     * 相关推荐界面url
     */
    public String recUrl;
    /**
     * The params value of the recRequest JSON. It is set together with recUrl only when
     * hasRecommendation is true and recRequest parses.
     */
    public String recParam;
    /**
     * Used by click handlers to reach the view and its context, and by logAIAnswer for the session
     * id.
     */
    protected ChatDetailContact.IPresenter presenter;


    @Override
    public String getAIToken() {
        return aiToken;
    }

    @Override
    public String getTPToken() {
        return thirdPartyToken;
    }

    /**
     * One rendered part of the answer: styled text, or an image URL when type is IMAGE.
     */
    public static class Answer{
        public ChatQADecorate.DCType type;
        public Spannable partAnswer;
        public String imgUrl;
        /**
         * Offset in partAnswer where the next decorate's span starts. Each decorate that
         * parseAnswer handles moves it forward by that decorate's text length.
         */
        private int spannableIndex;
    }

    /**
     * Fills the model in a fixed order: tokens and flags, the recommendation, answerOrd, the
     * questions with paging, and finally the answer parts. Returns null only for a null
     * jsonObject.
     */
    public static ChatQAMessageModel parseJson(Context context, ImkitChatMessage message, ChatDetailContact.IPresenter presenter, String sessionId, JSONObject jsonObject) {
        if (jsonObject == null) return null;
        ChatQAMessageModel qaModel = new ChatQAMessageModel();
        qaModel.msgSessionId = sessionId;
        qaModel.currentMsg = message;
        qaModel.presenter = presenter;
        // Only suggest == 2 turns the agent button on. A missing key reads as 0.
        qaModel.showAgentTransferButton = jsonObject.optInt("suggest", 0) == 2;

        qaModel.passThrough = jsonObject.optString("passThrough");
        qaModel.aiToken = jsonObject.optString("aiToken");
        // The JSON key is spelled thirdPartytoken, with a lower-case t.
        qaModel.thirdPartyToken = jsonObject.optString("thirdPartytoken");

        qaModel.aiAgentSource = jsonObject.optString("aiAgentSource");
        qaModel.aiFromCtrip = TextUtils.isEmpty(qaModel.aiAgentSource) ||
                StringUtil.equalsIgnoreCase(qaModel.aiAgentSource, "CTRIP");
        qaModel.isLeisure = jsonObject.optBoolean("leisure");

        qaModel.hasRecommendation = jsonObject.optBoolean("hasRecommendation");
        // recRequest is itself a JSON string. When it is absent, optString gives an empty string
        // and the JSONObject constructor throws, so recUrl and recParam stay null.
        if (qaModel.hasRecommendation) {
            String recRequest = jsonObject.optString("recRequest");
            try {
                JSONObject json = new JSONObject(recRequest);
                if (json != null) {
                    qaModel.recUrl = json.optString("url");
                    qaModel.recParam = json.optString("params");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // aiToken is also JSON, and its oid becomes answerOrd. A missing oid reaches Long.valueOf
        // as null and throws NumberFormatException, which is caught, leaving answerOrd at 0.
        if (!TextUtils.isEmpty(qaModel.aiToken)) {
            com.alibaba.fastjson.JSONObject aitokenObj = com.alibaba.fastjson.JSONObject.parseObject(qaModel.aiToken);
            if (aitokenObj != null) {
                String oid = aitokenObj.getString("oid");
                try {
                    qaModel.answerOrd = Long.valueOf(oid);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        JSONObject questionObj = jsonObject.optJSONObject("question");
        if (questionObj != null) {
            qaModel.qasTitle = questionObj.optString("title");
            // Newer format: questionList holds full question objects.
            JSONArray mixQuestionsArr = questionObj.optJSONArray("questionList");
            if (mixQuestionsArr != null && mixQuestionsArr.length() > 0) {
                // The org.json array is serialized and parsed again by fastjson so that AIQModel
                // fields are filled by name.
                com.alibaba.fastjson.JSONArray array = com.alibaba.fastjson.JSONArray.parseArray(mixQuestionsArr.toString());
                if(array != null) {
                    qaModel.qasList = JSON.parseArray(array.toString(), AIQModel.class);
                    if (!Utils.emptyList(qaModel.qasList)) {
                        qaModel.menuList = new ArrayList<>();
                        // Menu-category entries move to menuList. The scan stops at the first null
                        // entry.
                        for (AIQModel question : qaModel.qasList) {
                            if (question != null) {
                                if (TextUtils.equals(question.category, "menu")) {
                                    qaModel.menuList.add(question);
                                }
                            } else {
                                break;
                            }
                        }
                        qaModel.qasList.removeAll(qaModel.menuList);
                    }
                }
            } else {
                // Older format: parallel arrays of titles and guids. The i-th guid goes to the
                // i-th title when it exists, and every entry is marked as a leaf.
                JSONArray titleArr = questionObj.optJSONArray("questions");
                JSONArray relationGuidArr = questionObj.optJSONArray("qGuids");
                if (titleArr != null && titleArr.length() > 0) {
                    qaModel.qasList = new ArrayList<>();
                    qaModel.menuList = new ArrayList<>();
                    for (int i = 0; i < titleArr.length(); i++) {
                        AIQModel questions = new AIQModel();
                        questions.isleaf = true;
                        questions.questionStr = titleArr.optString(i);
                        if (relationGuidArr != null && relationGuidArr.length() > i) {
                            questions.relationGuid = relationGuidArr.optString(i);
                        }
                        qaModel.qasList.add(questions);
                    }
                }
            }
            // Same paging rule as the FAQ card: 8 per page, 4 rows of 2. For example, 9 questions
            // give 1 + 1 = 2 pages and the full 4-row height.
            if (qaModel.qasList != null && qaModel.qasList.size() > 0) {

                int s = qaModel.qasList.size()/8;
                int m = qaModel.qasList.size()/8;
                qaModel.pageNum = m + (qaModel.qasList.size() % 8 == 0 ? 0 : 1);
                int height = 4 * context.getResources().getDimensionPixelSize(R.dimen.imkit_qa_view_height) + 3 * context.getResources().getDimensionPixelSize(R.dimen.imkit_qa_list_spacing);
                qaModel.qaViewHeight = height;
                // Under 8 questions the row count is ceil(size/2). For example, 3 questions give 1
                // + 1 = 2 rows and one gap.
                if(s < 1) {
                    // 只有一页, 需要计算一页显示几行留出高度
                    int lineNum = qaModel.qasList.size() % 8 / 2 + qaModel.qasList.size() % 2;
                    int lineHeight = context.getResources().getDimensionPixelSize(R.dimen.imkit_qa_view_height) * lineNum;
                    qaModel.qaViewHeight = lineHeight + context.getResources().getDimensionPixelSize(R.dimen.imkit_qa_list_spacing) * (lineNum - 1);
                }
            }
        }

        // Decorates are flattened and split into top-level parts. If none result, the plain answer
        // text becomes one TEXT part. With neither, wholeAnswers stays the empty list it was
        // created as.
        JSONArray decroatesArr = jsonObject.optJSONArray("decorates");
        List<ChatQADecorate> decroates = ChatQADecorate.flattenAndSeparateAnswers(decroatesArr);
        if (decroates  != null && decroates.size() > 0) {
            qaModel.wholeAnswers = qaModel.parseAnswers(decroates);
        } else if (!TextUtils.isEmpty(jsonObject.optString("answer"))) {
            Answer answerModel = new Answer();
            answerModel.type = ChatQADecorate.DCType.TEXT;
            answerModel.partAnswer = new SpannableString(jsonObject.optString("answer"));
            qaModel.wholeAnswers.add(answerModel);

        }

        return qaModel;
    }


    /**
     * Each top-level decorate becomes one Answer whose text is that decorate's own text.
     * parseAnswer then adds spans onto it. Returns null for empty input, which parseJson never
     * passes.
     */
    private  List<Answer> parseAnswers(List<ChatQADecorate> decroates) {
        if (decroates  != null && decroates.size() > 0) {
            List<Answer> answersList = new ArrayList<>();
            for (ChatQADecorate tempSub : decroates) {
                Answer subAnswer = new Answer();
                subAnswer.type = tempSub.dcType;
                subAnswer.partAnswer = new SpannableString(tempSub.text);
                parseAnswer(subAnswer, tempSub);
                answersList.add(subAnswer);
            }

            return answersList;
        }

        return null;
    }


    /**
     * Applies one decorate, and recursively its children, to rootAnswer. Spans go at consecutive
     * offsets from spannableIndex, so they line up only when a parent's text is its children's
     * texts joined in order. Example: a root "Call 123" with a plain child "Call " and a tel child
     * "123". The first child moves the index to 5, and the second gets a clickable span from 5 to
     * 8.
     */
    private void parseAnswer(Answer rootAnswer, ChatQADecorate decorate) {
        if (decorate == null || rootAnswer == null) return;

        // Image parts carry their URL in clickUrl and get no span.
        if (decorate.dcType == ChatQADecorate.DCType.IMAGE) {
            rootAnswer.imgUrl = decorate.clickUrl;
        } else {
            if (rootAnswer.partAnswer == null) {
                rootAnswer.partAnswer = new SpannableString(decorate.text);
            }

            // Skips a decorate whose range would run past the end of the text, where setSpan would
            // throw. The index is not moved.
            if (rootAnswer.partAnswer.toString().length() < rootAnswer.spannableIndex + decorate.text.length()) {
                return;
            }
            if (!TextUtils.isEmpty(decorate.clickUrl)) {
                ChatClickableSpan chatClickableSpan = new ChatClickableSpan(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // SwitchAgent is checked before clickType, so it applies whatever
                                // the type. It posts an agent-transfer question that carries this
                                // answer's tokens.
                                if(TextUtils.equals(decorate.clickUrl, "SwitchAgent")) {
                                    AIMsgModel aiMsgModel = new AIMsgModel();
                                    aiMsgModel.currentQAIToken = aiToken;
                                    aiMsgModel.currentQTPToken = thirdPartyToken;
                                    aiMsgModel.questionKey = "AGENT";
                                    aiMsgModel.questionValue = StringResUtil.getString2(R.string.key_im_servicechat_txtagentservice);
                                    aiMsgModel.aiCmd = RobotMessageAPI.AICMD.getCmdFromKey(aiMsgModel.questionKey);
                                    aiMsgModel.msgScene = AIMsgModel.MsgScene.AGENT.getScene();
                                    EventBusManager.post(new AIChatQuestionEvent(aiMsgModel, AIChatQuestionEvent.QSource.COM_FAQ));
                                    logAIAnswer("agent");
                                } else if (decorate.clickType == 1) {//需要框架提供的打开H5的
                                    ChatH5Util.openUrl(view.getContext(), decorate.clickUrl, null);
                                    logAIAnswer("link");
                                } else if (decorate.clickType == 2) {
                                    Utils.makeEmail(view.getContext(), decorate.clickUrl);
                                    logAIAnswer("mail");
                                } else if (decorate.clickType == 3) {
                                    // Type 3 dials the number. Message ids are empty strings when
                                    // there is no message.
                                    Utils.makeCall(view.getContext(), decorate.clickUrl, (currentMsg != null) ? currentMsg.getMessageId() : "", (currentMsg != null) ? currentMsg.getLocalId() : "");
                                    logAIAnswer("tel");
                                } else if (decorate.clickType == 4) {
                                    if (presenter != null) {
                                        // Type 4 passes the link and answerOrd to the view.
                                        presenter.getView().callHotelOnAIMsg(decorate.clickUrl, answerOrd);
                                        logAIAnswer("action");
                                    }
                                } else if (decorate.clickType == 5) {
                                    if (presenter != null) {
                                        // Type 5 runs the doAIAction prompt first. The view
                                        // callback runs only when that prompt reports SUCCESS.
                                        doAIAction(presenter.getView().getContext(), decorate.cmdType, decorate.cmdMsg, decorate.cmdOK, decorate.cmdCancel, new IMResultCallBack() {
                                            @Override
                                            public void onResult(ErrorCode errCode, Object result, Exception e) {
                                                if (errCode == ErrorCode.SUCCESS) {
                                                    presenter.getView().callBUOnAIMsg(decorate.clickUrl, answerOrd, decorate.cmdSOAUrl, decorate.cmdCheckOrder);
                                                }
                                            }
                                        });
                                    }
                                } else if (decorate.clickType == 6){

                                    // Type 6 dials through the presenter's view. It uses
                                    // msgSessionId, or the presenter's session id when that is
                                    // empty, and lets the view decide whether to confirm. Types 5
                                    // and 6 log nothing here.
                                    Utils.makeCall(presenter.getView().getContext(),
                                            decorate.clickUrl,
                                            currentMsg != null ? currentMsg.getMessageId() : null,
                                            currentMsg != null ? currentMsg.getLocalId() :null,
                                            TextUtils.isEmpty(msgSessionId) ? presenter.getSessionId() : msgSessionId,
                                            presenter.getView().needConfirmPhoneCall(),
                                            decorate.clickParam
                                    );
                                }
                            }
                        });
                // The span covers exactly this decorate's text at the current offset.
                // EXCLUSIVE_EXCLUSIVE keeps it from growing when text is inserted at its edges.
                rootAnswer.partAnswer.setSpan(chatClickableSpan,
                        rootAnswer.spannableIndex,
                        rootAnswer.spannableIndex + decorate.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                rootAnswer.spannableIndex += decorate.text.length();
            } else if (!TextUtils.isEmpty(decorate.highLightColor)) {
                try {
                    // parseColor throws on an unknown color string. The exception is caught and
                    // the index still advances, so later spans keep their positions.
                    int color = Color.parseColor(decorate.highLightColor);
                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
                    rootAnswer.partAnswer.setSpan(foregroundColorSpan,
                            rootAnswer.spannableIndex,
                            rootAnswer.spannableIndex + decorate.text.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                rootAnswer.spannableIndex += decorate.text.length();
            } else {
                // A plain node either recurses into its children, which advance the index
                // themselves, or, as a leaf, just skips over its own text.
                List<ChatQADecorate> subDecroates = decorate.decorates;
                if (subDecroates != null && subDecroates.size() > 0) {
                    for (ChatQADecorate tempSubDecroate : subDecroates) {
                        if (tempSubDecroate == null) continue;
                        parseAnswer(rootAnswer, tempSubDecroate);
                    }
                } else {
                    rootAnswer.spannableIndex += decorate.text.length();
                }
            }
        }
    }

    /**
     * Creates imagesUrl on first use.
     */
    public void addImageUrl(String imageUrl) {
        if (imagesUrl == null) imagesUrl = new ArrayList<>();
        imagesUrl.add(imageUrl);
    }

    /**
     * Shows the prompt named by cmdType and returns whether it was handled. The callback gets
     * SUCCESS at once for an empty cmdType or for a confirm with no message, and later on the
     * right button of a confirm dialog. tip and alert only display cmdMsg and never call back, and
     * the left confirm button does nothing. An unknown cmdType, or tip or alert with an empty
     * message, returns false without calling back.
     */
    public static boolean doAIAction(Context context, String cmdType, String cmdMsg, String okBtnName, String cancelBtnName, IMResultCallBack callBack) {
        if (TextUtils.isEmpty(cmdType)) {
            if (callBack != null) callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, null, null);
            return true;
        } else {
            if (TextUtils.equals(cmdType, "tip")) {
                if (!TextUtils.isEmpty(cmdMsg)) {
                    ChatCommonUtil.showToast(cmdMsg);
                    return true;
                }
            } else if (TextUtils.equals(cmdType, "alert")) {
                if (!TextUtils.isEmpty(cmdMsg)) {
                    IMDialogHelper.showNotify(context, cmdMsg, null, okBtnName);
                    return true;
                }
            } else if (TextUtils.equals(cmdType, "confirm")) {
                if (!TextUtils.isEmpty(cmdMsg)) {
                    IMDialogHelper.createDialog(context, cmdMsg, null, okBtnName, cancelBtnName, new IMDialogHelper.MultiClickCallback() {
                        @Override
                        public void onLeftClick2() {
                        }

                        @Override
                        public void onRightClick2() {
                            if (callBack != null)
                                callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, null, null);
                        }
                    });
                    return true;
                } else {
                    if (callBack != null) callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, null, null);
                    return true;
                }
            }
            return false;
        }
    }
    /**
     * Logs the click type on a network thread, with message, session and token details. Business
     * type and message id are empty strings when there is no current message.
     */
    protected void logAIAnswer(final String type) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> extension = new HashMap<>();
                extension.put("bizType", currentMsg != null ? currentMsg.getBizType() : "");
                extension.put("messageid", currentMsg != null ? currentMsg.getMessageId() : "");
                extension.put("sessionid", presenter.getSessionId());
                extension.put("channel", "app");
                extension.put("type", type);
                extension.put("aiToken", aiToken);
                IMActionLogUtil.logCode("c_implus_aianswer", extension);
            }
        });
    }

    @Override
    public List<AIQModel> getQuestionList() {
        return qasList;
    }

    @Override
    public List<AIQModel> getMenuList() {
        return menuList;
    }

    @Override
    public int getQuestionPageNum() {
        return pageNum;
    }

    @Override
    public int getQaViewHeight() {
        return qaViewHeight;
    }

    @Override
    public boolean showAgentTransferButton() {
        return showAgentTransferButton;
    }

    @Override
    public boolean showAskMoreButton() {
        return showAskMoreButton;
    }

    @Override
    public boolean showOrderButton() {
        return showOrderButton;
    }
}
