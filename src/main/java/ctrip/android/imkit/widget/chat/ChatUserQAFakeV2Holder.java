/*
 * Binds a FAQ card whose question list, tags and clicks are handled by ChatBaseFaqHolder; this
 * class turns the message content into the ChatQAFakeModel that the base works from. getQaModel
 * parses the "ext" object with parseTourJson when the content's action is CTL03 or CTL04, and with
 * parseCommonJson otherwise. The same check turns off FAQ logging. Models are cached in this
 * class's own static map, keyed by local message id and separate from the other fake holder's map.
 * setData then shows the title of the model last stored in qaModel.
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

public class ChatUserQAFakeV2Holder extends ChatBaseFaqHolder<ChatQAFakeModel> {

    private ChatQAFakeModel qaModel;
    private Context context;
    private IMTextView qaAnswer;
    private String messageTitle;
    private String messageAction;
    private IMCustomMessage messageContent;

    public ChatUserQAFakeV2Holder(Context context, boolean isSelft) {
        super(context, isSelft);
        this.context = context;
        qaAnswer = (IMTextView) itemView.findViewById(R.id.chat_qa_answer);
    }


    @Override
    protected ChatQAFakeModel getQaModel(ImkitChatMessage message, IMCustomMessage chatMessage) {
        qaModel = null;
        messageContent = chatMessage;
        if (messageContent == null) {
            return qaModel;
        }

        JSONObject content = JSONObject.parseObject(messageContent.getContent());
        // Title and action are cleared here so that isTourHisMsg is false for a message without
        // JSON content.
        if (content == null) {
            qaView.setVisibility(View.GONE);
            guessTitle.setVisibility(View.GONE);
            qaAnswer.setVisibility(View.GONE);
            messageTitle = null;
            messageAction = null;
            return qaModel;
        }
        // Title and action are read before the cache lookup, so isTourHisMsg reflects this message
        // even when the model comes from the cache.
        messageTitle = content.getString("title");
        messageAction = content.getString("action");
        if (cacheModel != null && cacheModel.containsKey(message.getLocalId())) {
            qaModel = cacheModel.get(message.getLocalId());
            LogUtil.d("refreshChatRecyclerViewAdapter_ChatUserQAMessageHolder", "hasCache, msgId = " + message.getMessageId());
        }
        if (qaModel == null) {
            // For example, an action of "CTL04" picks the tour parser, and any other action,
            // including none, picks the common parser.
            if (isTourHisMsg()) {
                qaModel = ChatQAFakeModel.parseTourJson(context, content.getJSONObject("ext"));
            } else {
                qaModel = ChatQAFakeModel.parseCommonJson(context, content.getJSONObject("ext"));
            }

            if (qaModel != null) {
                if (TextUtils.isEmpty(qaModel.title)) {
                    qaModel.title = presenter.getView().getCustomAIFakeFAQTitle();
                }
                presenter.updateAIToken(qaModel.aiToken, qaModel.thirdPartyToken);

                // Taken from the presenter only when the model is first parsed; a cached model
                // keeps the value it had then.
                qaModel.showAskMoreButton = presenter.checkStayOnQStatus();
            }
            LogUtil.d("refreshChatRecyclerViewAdapter_ChatUserQAMessageHolder", "parseModel, msgId = " + message.getMessageId());
            // A null result is cached as well, so the next bind finds the key, gets null and
            // parses again.
            if (cacheModel == null) {
                cacheModel = new HashMap<>();
            }
            cacheModel.put(message.getLocalId(), qaModel);
        }
        // With no model the question view is hidden and the raw title is shown as plain text.
        if (qaModel == null) {
            qaView.setVisibility(View.GONE);
            qaAnswer.setVisibility(View.VISIBLE);
            qaAnswer.setText(messageTitle);
        }

        return qaModel;
    }

    @Override
    public void setData(ImkitChatMessage message, IMCustomMessage chatMessage) {
        super.setData(message, chatMessage);
        // qaModel holds whatever getQaModel stored, so a null model leaves the answer text as
        // getQaModel set it.
        if (qaModel != null) {
            if (TextUtils.isEmpty(qaModel.title)) {
                qaAnswer.setVisibility(View.GONE);
            } else {
                qaAnswer.setVisibility(View.VISIBLE);
                qaAnswer.setText(qaModel.title);
            }
        }
    }
    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_qa_common_fake_right : R.layout.imkit_chat_item_qa_common_fake_left;
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        return Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }

    @Override
    protected void logFAQ(boolean isImpression, int page, ImkitChatMessage message, AIQModel aiqModel, int pos) {
        // FAQ logging is skipped for messages whose action is CTL03 or CTL04.
        if(!isTourHisMsg()){
            super.logFAQ(isImpression, page, message, aiqModel, pos);
        }
    }

    @Override
    protected void sendQaQuestion(AIMsgModel aiMsgModel) {
        // Questions from this card are posted with the FAKE_FAQ source.
        EventBusManager.post(new AIChatQuestionEvent(aiMsgModel, AIChatQuestionEvent.QSource.FAKE_FAQ));
    }

    private static Map<String, ChatQAFakeModel> cacheModel;

    public static void clearCacheModels() {
        if (cacheModel != null) {
            cacheModel.clear();
            cacheModel = null;
        }
    }


    /**
     * True only for the two exact action values, compared without treating null specially; a
     * missing action gives false.
     */
    private boolean isTourHisMsg(){
        return TextUtils.equals(messageAction, "CTL03") || TextUtils.equals(messageAction, "CTL04");
    }


}
