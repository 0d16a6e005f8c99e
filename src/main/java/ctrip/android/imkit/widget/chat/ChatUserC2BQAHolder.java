/*
 * Renders a chat message whose JSON content becomes a card with a title and a vertical list of
 * question and answer rows. The constructor looks up the views and wires the long-press menu. Each
 * setData call first clears the previous title and rows, then parses the content string and reads
 * "cardTitle" and "quesList" from its "ext" object. It then inflates one row per usable entry
 * through createQA. The long-press menu offers only delete.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.IMViewUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.implus.ai.AIC2BQuestion;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.List;

/**
 * C2B 问答卡片消息
 */
public class ChatUserC2BQAHolder extends BaseChatUserMessageHolder<IMCustomMessage> {

    private View c2bLayout;
    private IMTextView tvTitle;
    private LinearLayout llQAList;

    private JSONObject contentJson, extJson;
    private String msgAction;

    private Context mContext;

    public ChatUserC2BQAHolder(Context context, boolean self) {
        super(context, self);
        this.mContext = context;
        tvTitle = itemView.findViewById(R.id.c2b_qa_title);
        llQAList = itemView.findViewById(R.id.c2b_qa_list);

        c2bLayout = itemView.findViewById(R.id.c2b_qa_layout);
        c2bLayout.setOnLongClickListener(onPopWindowLongClickListener);
        setupHolderWidth(c2bLayout, true);
    }

    @Override
    public void setData(ImkitChatMessage message, IMCustomMessage messageContent) {
        super.setData(message, messageContent);
        setupHolderWidth(c2bLayout, false);
        // Reset because the holder is reused. If parsing fails, the catch below leaves extJson
        // untouched, so without this reset the previous message's card would be drawn again.
        extJson = null;
        tvTitle.setText("");
        llQAList.removeAllViews();
        if (baseMessageContent == null)
            return;
        // A parse failure is only logged and falls through to the extJson check, so malformed
        // content ends as an empty card rather than an exception.
        try {
            String content = baseMessageContent.getContent();
            if (TextUtils.isEmpty(content))
                return;
            contentJson = JSONObject.parseObject(content);
            if (contentJson != null) {
                msgAction = contentJson.getString("action");
                extJson = contentJson.getJSONObject("ext");
            } else {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (extJson == null)
            return;
        String title = extJson.getString("cardTitle");
        tvTitle.setText(title);
        String jsonStr = extJson.getString("quesList");
        // The questions are parsed outside the try block, straight into AIC2BQuestion objects
        // whose question and answer fields createQA reads.
        List<AIC2BQuestion> c2BQuestionList = JSON.parseArray(jsonStr, AIC2BQuestion.class);
        llQAList.removeAllViews();
        if (Utils.emptyList(c2BQuestionList))
            return;
        // Entries for which createQA returns null are skipped. For example, three entries where
        // one has neither question nor answer yield two rows.
        for (AIC2BQuestion question : c2BQuestionList) {
            View view = createQA(mContext, question);
            if (view != null)
                llQAList.addView(view);
        }
    }

    /**
     * Builds one row from a question. It returns null when the context or the question is null, or
     * when both texts are empty, so a row with only a question or only an answer still appears.
     */
    private View createQA(Context context, AIC2BQuestion question) {
        if (context == null || question == null)
            return null;
        String questionText = question.question;
        String answerText = question.answer;
        if (TextUtils.isEmpty(answerText) && TextUtils.isEmpty(questionText))
            return null;

        LayoutInflater mInflater = LayoutInflater.from(context);
        // Inflated with a null root, so layout_ attributes on the row's root element are ignored
        // and the LinearLayout's default params apply when it is added.
        View view = mInflater.inflate(R.layout.imkit_chat_item_c2b_qa, null);
        IMTextView questionView = view.findViewById(R.id.c2b_q);
        IMViewUtil.setText(questionView, questionText, true);
        IMTextView answerView = view.findViewById(R.id.c2b_a);
        IMViewUtil.setText(answerView, answerText, true);
        return view;
    }

    @Override
    protected int contentResId() {
        // The right-hand layout is used for the sender's own messages, the left-hand one
        // otherwise.
        return isSelf ? R.layout.imkit_chat_item_c2b_qa_right : R.layout.imkit_chat_item_c2b_qa_left;
    }

    @Override
    protected boolean largeWidthHolder() {
        return true;
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        return Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }
}
