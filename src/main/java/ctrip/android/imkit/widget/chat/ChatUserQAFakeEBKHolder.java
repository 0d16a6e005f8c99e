/*
 * Shows a fake FAQ bubble with a title line, rows of clickable category tags and the question list
 * managed by ChatBaseFaqHolder. getQaModel parses the message's "ext" JSON into a ChatQAFakeModel
 * and keeps it in a static map keyed by local message id, so tag and page choices survive
 * rebinding. setData then fills the title, lays the tags out in rows sized to the bubble width,
 * and hands the question list to the base class. Clicking a tag uses questions cached in the
 * model, or else asks the presenter for them and refreshes on the UI thread when the reply
 * arrives.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.viewmodel.ChatQAFakeModel;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.AIChatQuestionEvent;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.implus.AIMsgModel;
import ctrip.android.imlib.sdk.implus.ai.AIQModel;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatUserQAFakeEBKHolder extends ChatBaseFaqHolder<ChatQAFakeModel> {
    private Context context;

    // message model
    private IMCustomMessage messageContent;
    private ChatQAFakeModel qaModel;
    /**
     * Forced to true in the constructor, so setData always sizes the tag rows from the large
     * holder width.
     */
    private boolean largerHolder;
    private IMTextView qaAnswer;

    // category tag
    private LinearLayout qaTagLayout;
    /**
     * Shown while changeTag waits for the server, hidden again once the reply is handled on the UI
     * thread.
     */
    private View loading;
    /**
     * Pixel width a row of tags may fill; calculateLines wraps to a new row once the tags plus
     * their gaps would exceed it.
     */
    private int guideLineWidth;
    /**
     * Gap between neighbouring tags and between rows (6dp); calculateLines also counts it when
     * measuring a row.
     */
    private int minDividerWidth;

    public ChatUserQAFakeEBKHolder(Context context, boolean largerHolder) {
        super(context, largerHolder);
        this.largerHolder = true; //因为有Tag存在，无论什么情况都设置为大的Holder
        this.context = context;
        itemView.findViewById(R.id.chat_qa_layout).setOnLongClickListener(onPopWindowLongClickListener); // 消息列表点击区域响应弹窗

        qaAnswer = itemView.findViewById(R.id.chat_qa_answer);
        qaTagLayout = itemView.findViewById(R.id.chat_qa_tags);
        loading = itemView.findViewById(R.id.chat_qa_loading);
        // Provisional value only; setData recomputes it from the holder width minus the horizontal
        // padding on both sides.
        guideLineWidth = getLargeContentWidth();
        minDividerWidth = DensityUtils.dp2px(6);
    }

    @Override
    protected ChatQAFakeModel getQaModel(ImkitChatMessage fullMessage, IMCustomMessage customMessage) {
        this.messageContent = customMessage;
        if (messageContent == null) {
            return null;
        }
        // Cleared before the lookup so that a bind which fails to parse cannot show the model of a
        // previously bound message.
        qaModel = null;

        JSONObject jsonObject = JSONObject.parseObject(messageContent.getContent());
        if (jsonObject == null) {
            return null;
        }

        // 优先使用缓存
        if (cacheModel != null && cacheModel.containsKey(fullMessage.getLocalId())) {
            // The cached instance is the same object changeTag mutates, so a rebound message keeps
            // its selected tag and page.
            qaModel = cacheModel.get(fullMessage.getLocalId());
            LogUtil.d("refreshChatRecyclerViewAdapter_ChatUserQAMessageHolder", "hasCache, msgId = " + fullMessage.getMessageId());
        }

        if (qaModel == null) {
            // A freshly parsed model gets the default title from the view when it has none, and
            // its tokens are passed to the presenter.
            qaModel = ChatQAFakeModel.parseEBKJson(jsonObject.getJSONObject("ext"));
            LogUtil.d("refreshChatRecyclerViewAdapter_ChatUserQAMessageHolder", "parseModel, msgId = " + fullMessage.getMessageId());
            if (qaModel != null) {
                if (TextUtils.isEmpty(qaModel.title)) {
                    qaModel.title = presenter.getView().getCustomAIFakeFAQTitle();
                }
                presenter.updateAIToken(qaModel.aiToken, qaModel.thirdPartyToken);
            }

            if (cacheModel == null) {
                cacheModel = new HashMap<>();
            }
            // A null result is stored too; the next bind then finds the key, gets null and parses
            // the JSON again.
            cacheModel.put(fullMessage.getLocalId(), qaModel);
        }

        return qaModel;
    }

    @Override
    public void setData(ImkitChatMessage message, IMCustomMessage customMessage) {
        super.setData(message, customMessage);
        // Because largerHolder is always true, this always takes the large width before
        // subtracting the padding on both sides.
        guideLineWidth = largerHolder ? getLargeHolderWidth() : getSmallHolderWidth();
        guideLineWidth -= context.getResources().getDimensionPixelSize(R.dimen.imkit_new_msg_horizontal_padding) * 2;
        minDividerWidth = DensityUtils.dp2px(6);
        // qaModel is whatever getQaModel last stored; without one, the title and tag row are
        // hidden and nothing else is bound.
        if (qaModel == null) {
            qaAnswer.setVisibility(View.GONE);
            qaTagLayout.setVisibility(View.GONE);
            return;
        }
        if (TextUtils.isEmpty(qaModel.title)) {
            qaAnswer.setVisibility(View.GONE);
        } else {
            qaAnswer.setVisibility(View.VISIBLE);
            qaAnswer.setText(qaModel.title);
            answerLayoutHasContent = true;
        }
        qaAnswer.setMovementMethod(LinkTextViewMovementMethod.getInstance());
        processQuestionList();
        // 调整答案、问题列表中的文字边距
        adjustAnswerAndFaqBgLayout();
    }

    @Override
    protected void sendQaQuestion(AIMsgModel msgModel) {
        EventBusManager.post(new AIChatQuestionEvent(msgModel, AIChatQuestionEvent.QSource.FAKE_FAQ));
    }

    @Override
    protected void processQuestionList() {
        // Tags are rebuilt before the base class refreshes the question list, so a tag change
        // redraws the selection state as well.
        if (qaModel.categoryList != null && qaModel.categoryList.size() > 0) {
            refreshSuggestTags();
            qaTagLayout.setVisibility(View.VISIBLE);
            faqLayoutHasContent = true;
        } else {
            qaTagLayout.setVisibility(View.GONE);
        }
        super.processQuestionList();
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        // The long-press menu on this bubble offers deletion only.
        return Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }

    @Override
    protected int contentResId() {
        // The layout depends on which side of the chat the message is on.
        return isSelf ? R.layout.imkit_chat_item_qa_fake_ebk_right : R.layout.imkit_chat_item_qa_fake_ebk_left;
    }

    @Override
    protected boolean isQTypeFAQ() {
        return true;
    }

    /**
     * Turns the rows from calculateLines into one horizontal LinearLayout each, marking the
     * model's current question as selected and wiring clicks to changeTag.
     */
    private void refreshSuggestTags() {
        List<List<AIQModel>> list = calculateLines();
        qaTagLayout.removeAllViews();
        int dp6 = minDividerWidth;
        // Old rows are removed before this check, so an empty result leaves the tag area empty
        // rather than stale.
        if (list == null || list.size() < 1) {
            return;
        }
        LinearLayout llVertical = null;
        for (int lineIdx = 0; lineIdx < list.size(); lineIdx++) {
            llVertical = new LinearLayout(context);
            llVertical.setGravity(Gravity.CENTER_VERTICAL);
            llVertical.setOrientation(LinearLayout.HORIZONTAL);

            final List<AIQModel> qModels = list.get(lineIdx);
            for (int itemIdx = 0; itemIdx < qModels.size(); itemIdx++) {
                final AIQModel tag = qModels.get(itemIdx);
                if (tag == null) {
                    continue;
                }
                // Only the first tag in a row has no left margin; each later tag is pushed right
                // by the 6dp gap.
                IMTextView tv = generateTextView(itemIdx == 0 ? 0 : dp6, tag.questionStr);
                // Relies on AIQModel.equals to find the selected tag, which gets white text on the
                // selected background.
                if (tag.equals(qaModel.currentQ)) {
                    tv.setTextColor(Color.WHITE);
                    tv.setBackgroundResource(R.drawable.imkit_qa_fake_tag_bg_selected);
                } else {
                    tv.setTextColor(context.getResources().getColor(R.color.imkit_new_msg_main_blue));
                    tv.setBackgroundResource(R.drawable.imkit_qa_fake_tag_bg_normal);
                }
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeTag(tag);
                    }
                });
                llVertical.addView(tv);
            }

            // The first row sits flush at the top; each later row gets the 6dp gap above it.
            if (lineIdx > 0) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin = dp6;
                llVertical.setLayoutParams(lp);
            }
            qaTagLayout.addView(llVertical);
        }
    }

    /**
     * 计算每行需要显示的Tag
     *
     * @return （二维数组： [[0,1,2],[3,4,5]]）
     */
    private List<List<AIQModel>> calculateLines() {
        // This view is never added to the layout; it only supplies a paint with the tag text style
        // for measuring.
        IMTextView textView = generateTextView(0, null);
        // 子列表的每个元素代表一个tag
        List<List<AIQModel>> lines = new ArrayList<>();
        List<AIQModel> first = new ArrayList<>();
        float totalLength = 0;

        // Greedy wrap, for example with a row width of 300, a gap of 18 and tag widths 100, 120
        // and 90: 100 starts a row; 220 plus one gap is 238, so 120 joins; 310 plus two gaps is
        // 346, so the row closes and 90 starts a new one, giving [[0,1],[2]].
        for (int i = 0; i < qaModel.categoryList.size(); i++) {
            AIQModel aiqModel = qaModel.categoryList.get(i);
            if (aiqModel == null) {
                continue;
            }
            // Tag width is measured text plus the tag padding dimension on both sides.
            float length = textView.getPaint().measureText(aiqModel.questionStr) + context.getResources().getDimensionPixelSize(R.dimen.imkit_fake_qa_text_padding) * 2;

            if (first.size() == 0) { // 新的一条，一定插入
                first.add(aiqModel);
                totalLength += length;
                if (i == qaModel.categoryList.size() - 1) {
                    lines.add(first);
                }
            } else { // 新的一条插入之后超出预算，则换行
                totalLength += length;
                // The row's current size is the number of gaps once the new tag is added, so this
                // compares the widths plus all gaps against the row width.
                if (first.size() * minDividerWidth + totalLength <= guideLineWidth) {
                    // 如果插进去还不超出一行，就直接放进去
                    first.add(aiqModel);
                    if (i == qaModel.categoryList.size() - 1) {
                        lines.add(first);
                    }
                } else {
                    //填充到下一行
                    lines.add(first);
                    first = new ArrayList<>();
                    first.add(aiqModel);
                    if (i == qaModel.categoryList.size() - 1) {
                        lines.add(first);
                    }
                    // The new row starts with just the tag that overflowed.
                    totalLength = length;
                }
            }


        }
        return lines;
    }

    /**
     * 标签化文字
     *
     * @param displayText 标签文字
     */
    private IMTextView generateTextView(int left, String displayText) {
        IMTextView tv = new IMTextView(context);
        tv.setTextAppearance(context, R.style.chat_text_12_666666);
        tv.setGravity(Gravity.CENTER);
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setIncludeFontPadding(false);
        tv.setBackgroundResource(R.drawable.imkit_qa_fake_tag_bg_normal);
        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (!TextUtils.isEmpty(displayText)) {
            tv.setText(displayText);
            TextPaint paint = tv.getPaint();
            // With text, the width is fixed to the text's desired width plus 20dp, so the tag does
            // not shrink inside its row; without text it wraps its content.
            width = (int) Layout.getDesiredWidth(displayText, 0, displayText.length(), paint) + DensityUtils.dp2px(context, 20);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A negative left margin is clamped to zero.
        lp.leftMargin = Math.max(left, 0);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * Selects a tag and shows its questions, resetting the question page to the first in either
     * the cached or the fetched case.
     */
    private void changeTag(final AIQModel tag) {
        // 缓存命中
        List<AIQModel> cacheFaq = qaModel.getCachedQList(tag);
        // A non-empty cached list for this tag avoids the network call entirely.
        if (cacheFaq != null && cacheFaq.size() > 0) {
            qaModel.setCurrentQ(tag, cacheFaq);
            qaModel.setCurrentRefreshPage(0);
            processQuestionList();
            return;
        }
        loading.setVisibility(View.VISIBLE);
        // The model is captured now because the holder may be rebound to another message before
        // the reply arrives.
        final ChatQAFakeModel targetModel = qaModel;
        presenter.sendGetCommonFAQ(true, tag == null ? null : tag.questionId, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode code, Object data, Exception e) {
                handleResult(code, (org.json.JSONObject) data, e);
            }

            public void handleResult(final ErrorCode code, final org.json.JSONObject json, final Exception e) {
                // The callback may arrive off the main thread, and the views and model are only
                // touched on the UI thread.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatQAFakeModel model = null;
                        if (code == ErrorCode.SUCCESS && null != json) {
                            model = JSONObject.parseObject(json.toString(), ChatQAFakeModel.class);
                        }
                        targetModel.setCurrentRefreshPage(0);
                        if (model != null) {
                            targetModel.setCurrentQ(tag, model.questionList);
                        } else {
                            targetModel.setCurrentQ(tag, null);
                        }
                        // The captured model is always updated, but the views are redrawn only if
                        // this holder still shows that same model.
                        if (qaModel == targetModel) {
                            processQuestionList();
                        }
                        // Hidden on success and failure alike; a failed or empty reply sets the
                        // tag as current with a null question list.
                        loading.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Shared by every instance of this holder and keyed by local message id; it is created lazily
     * in getQaModel.
     */
    private static Map<String, ChatQAFakeModel> cacheModel;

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
