/*
 * Shows a tour FAQ bubble: an answer title above the question list managed by ChatBaseFaqHolder.
 * getQaModel reads the message content's title and action, then takes the ChatQAFakeModel from a
 * static map keyed by local message id or parses the "ext" JSON with parseTourJson and stores it.
 * When no model results, the plain title is shown and the question view is hidden. setData limits
 * the title's width to the large holder width and then asks the base class to draw the questions.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.viewmodel.ChatQAFakeModel;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.AIChatQuestionEvent;
import ctrip.android.imlib.sdk.implus.AIMsgModel;
import ctrip.android.imlib.sdk.implus.ai.AIQModel;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatUserTourQAHolder extends ChatBaseFaqHolder<ChatQAFakeModel> {
    private Context context;
    private IMTextView qaAnswer;

    // qa model
    private ChatQAFakeModel qaModel;

    //guess
    private IMCustomMessage messageContent;
    private String messageTitle;
    private String messageAction;

    /**
     * Shared by every instance of this holder and keyed by local message id; created lazily in
     * getQaModel and dropped by clearCacheModels.
     */
    private static Map<String, ChatQAFakeModel> cacheModel;

    public ChatUserTourQAHolder(Context context, boolean isLargerItem) {
        super(context, isLargerItem);
        this.context = context;
        qaAnswer = itemView.findViewById(R.id.chat_qa_answer);

    }

    @Override
    protected ChatQAFakeModel getQaModel(ImkitChatMessage fullMessage, IMCustomMessage customMessage) {
        // Reset first so that any early return leaves no model from a previously bound message.
        this.qaModel = null;
        this.messageContent = customMessage;
        if (messageContent == null) {
            return null;
        }

        JSONObject jsonObject = JSONObject.parseObject(messageContent.getContent());
        if (jsonObject == null) {
            // Content that is not a JSON object hides both the question view and the guess title.
            this.qaView.setVisibility(View.GONE);
            this.guessTitle.setVisibility(View.GONE);
        } else {
            messageTitle = jsonObject.getString("title");
            messageAction = jsonObject.getString("action");

            // A cached model keeps state set on earlier binds of the same message.
            if (cacheModel != null && cacheModel.containsKey(fullMessage.getLocalId())) {
                qaModel = cacheModel.get(fullMessage.getLocalId());
                LogUtil.d("refreshChatRecyclerViewAdapter_ChatUserQAMessageHolder", "hasCache, msgId = " + fullMessage.getMessageId());
            }

            if (qaModel == null) {
                // A freshly parsed model gets the view's default title when it has none, and its
                // tokens are passed to the presenter before caching; a null result is cached as
                // well.
                qaModel = ChatQAFakeModel.parseTourJson(context, jsonObject.getJSONObject("ext"));
                if (qaModel != null) {
                    if (TextUtils.isEmpty(qaModel.title)) {
                        qaModel.title = presenter.getView().getCustomAIFakeFAQTitle();
                    }
                    presenter.updateAIToken(qaModel.aiToken, qaModel.thirdPartyToken);
                }
                LogUtil.d("refreshChatRecyclerViewAdapter_ChatUserQAMessageHolder", "parseModel, msgId = " + fullMessage.getMessageId());

                if (cacheModel == null) {
                    cacheModel = new HashMap<>();
                }
                cacheModel.put(fullMessage.getLocalId(), qaModel);
            } else {
                // Only models taken from the cache are marked with setNesMsg(false); a freshly
                // parsed one keeps its parsed value.
                qaModel.setNesMsg(false);
            }

            // Without a model, the raw "title" string from the content is shown in place of the
            // question view.
            if (qaModel == null) {
                this.qaView.setVisibility(View.GONE);
                this.qaAnswer.setText(messageTitle);
            }
        }

        return qaModel;
    }

    @Override
    public void setData(ImkitChatMessage message, IMCustomMessage customMessage) {
        super.setData(message, customMessage);

        // Without a model nothing more is bound, so the title text set in getQaModel stays as it
        // is.
        if (qaModel == null) {
            return;
        }

        if (TextUtils.isEmpty(qaModel.title)) {
            qaAnswer.setVisibility(View.GONE);
        } else {
            answerLayoutHasContent = true;

            qaAnswer.setVisibility(View.VISIBLE);
            qaAnswer.setText(qaModel.title);

            // 设置答案布局的最大宽度，使得用户气泡也不会超过最大宽度
            int maxWidth = getLargeHolderWidth();
            // The title may not be wider than the large holder width minus the holder padding,
            // which also caps the bubble's width.
            int textMaxWidth = maxWidth - holderPadding;
            qaAnswer.setMaxWidth(textMaxWidth);
        }
        processQuestionList();

        // 调整答案、问题列表中的文字边距
        adjustAnswerAndFaqBgLayout();
    }


    /**
     * Left empty, so this holder records no FAQ log entries.
     */
    @Override
    protected void logFAQ(boolean success, ImkitChatMessage chatMsg, List<AIQModel> qList, AIQModel selectedQ, int currentRefreshPage, int totalRefreshPage, int qCountOnePage) {

    }

    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_qa_fake_a_right : R.layout.imkit_chat_item_qa_fake_a_left;
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        return Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }

    @Override
    protected void sendQaQuestion(AIMsgModel msgModel) {
        EventBusManager.post(new AIChatQuestionEvent(msgModel, AIChatQuestionEvent.QSource.FAKE_FAQ));

    }

    /**
     * Drops every cached model; the next getQaModel call parses again and creates a new map.
     */
    public static void clearCacheModels() {
        if (cacheModel != null) {
            cacheModel.clear();
            cacheModel = null;
        }
    }
}
