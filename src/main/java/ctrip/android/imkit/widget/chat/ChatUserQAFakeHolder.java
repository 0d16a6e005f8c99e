/*
 * Renders a chat bubble holding a locally built FAQ card. The message content is parsed as JSON,
 * and its "ext" object becomes a ChatQAFakeModel that decides which parts of the card are shown.
 * Parsed models are kept in a static map keyed by the message's local id, so rebinding the same
 * message reuses the same model object and any tag selection made on it. Category tags are packed
 * into rows by calculateLines and drawn by refreshSuggestTags. Tapping a tag either reuses a
 * question list already held by the model or fetches one through the presenter, and setupQList
 * then redraws the card. Taps on questions and on the agent and order buttons post events on the
 * event bus and do not act on the chat directly.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.adapter.ChatQAFakeAdapter;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.viewmodel.ChatQAFakeModel;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.AIChatMoreQEvent;
import ctrip.android.imkit.viewmodel.events.AIChatQuestionEvent;
import ctrip.android.imkit.widget.FixedLinearLayoutManager;
import ctrip.android.imkit.widget.RecyclerViewDecoration;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.implus.AIMsgModel;
import ctrip.android.imlib.sdk.implus.ai.AIQModel;
import ctrip.android.imlib.sdk.implus.ai.RobotMessageAPI;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatUserQAFakeHolder extends BaseChatUserMessageHolder<IMCustomMessage> {

    private ChatQAFakeModel qaModel;
    private Context context;
    private FrameLayout qaHolder;
    private RecyclerView qaList;
    private LinearLayout qaTagLayout;
    private View qaListTitle;
    private View loading, faqDivider;
    private IMTextView qaAnswer;
    private IMTextView qaMore;
    private ChatQAFakeAdapter qaAdapter;
    private View agentDivider;
    private IMTextView agentAction;
    private View orderDivider;
    private IMTextView orderAction, moreAction;
    /**
     * Width one row of category tags may use: the holder width minus the horizontal padding on
     * both sides. It stays zero until a positive holder width is known.
     */
    private int guideLineWidth;
    /**
     * Space charged for each gap between tags in a row when deciding whether another tag still
     * fits.
     */
    private int minDividerWidth;
    private String messageTitle;
    private IMCustomMessage messageContent;

    /**
     * Finds the card's views and wires the question list and its click handler. The card width is
     * fixed here only when holderWidth is already positive; otherwise setData sizes it on the
     * first bind.
     */
    public ChatUserQAFakeHolder(Context context, boolean isSelft) {
        super(context, isSelft);
        this.context = context;
        View messageView = itemView.findViewById(R.id.chat_qa_layout);
        messageView.setOnLongClickListener(onPopWindowLongClickListener);

        qaHolder = (FrameLayout) itemView.findViewById(R.id.chat_qa_holder);
        qaList = (RecyclerView) itemView.findViewById(R.id.chat_qa_list);
        qaListTitle = itemView.findViewById(R.id.chat_qa_guess_title);
        qaAnswer = (IMTextView) itemView.findViewById(R.id.chat_qa_answer);
        qaMore = (IMTextView) itemView.findViewById(R.id.chat_qa_more);
        qaTagLayout = (LinearLayout) itemView.findViewById(R.id.chat_qa_tags);
        loading = itemView.findViewById(R.id.chat_qa_loading);
        qaList.setLayoutManager(new FixedLinearLayoutManager(context));
        qaAdapter = new ChatQAFakeAdapter(context);
        // Draws a one-unit light grey divider between question rows.
        RecyclerViewDecoration decoration = new RecyclerViewDecoration();
        decoration.setSize(1);
        decoration.setColor(0xFFECECEC);
        qaList.addItemDecoration(decoration);
        qaList.setAdapter(qaAdapter);
        // Reads qaModel when the tap happens, so the tokens sent belong to the message currently
        // bound to this recycled holder.
        qaAdapter.setQAClickListener(new ChatQAFakeAdapter.QAClickListener() {
            @Override
            public void onClick(AIQModel model) {
                AIMsgModel aiMsgModel = new AIMsgModel();
                aiMsgModel.currentQAIToken = qaModel.aiToken;
                aiMsgModel.currentQTPToken = qaModel.thirdPartyToken;
                aiMsgModel.questionValue = model.questionStr;
                aiMsgModel.category = model.category;
                // A leaf question is sent with its relationGuid as the key. Any other question
                // sends its questionId under the fixed key "FAQ".
                if (model.isleaf) {//叶子节点
                    aiMsgModel.questionKey = model.relationGuid;
                } else {
                    aiMsgModel.questionId = model.questionId;
                    aiMsgModel.questionKey = "FAQ";
                }
                aiMsgModel.msgScene = AIMsgModel.MsgScene.FAQ.getScene();
                // The command is looked up from questionKey, so questionKey must already be set by
                // the branch above.
                aiMsgModel.aiCmd = RobotMessageAPI.AICMD.getCmdFromKey(aiMsgModel.questionKey);
                EventBusManager.post(new AIChatQuestionEvent(aiMsgModel, AIChatQuestionEvent.QSource.FAKE_FAQ));
            }
        });

        agentDivider = itemView.findViewById(R.id.chat_qa_agent_divider);
        agentAction = (IMTextView) itemView.findViewById(R.id.chat_qa_agent_action);
        orderDivider = itemView.findViewById(R.id.chat_qa_order_divider);
        orderAction = (IMTextView) itemView.findViewById(R.id.chat_qa_order_action);

        // For example, with holderWidth 300 and padding 12, guideLineWidth is 300 - 24 = 276.
        if (holderWidth > 0) {
            ViewGroup.LayoutParams layoutParams = qaHolder.getLayoutParams();
            layoutParams.width = holderWidth;
            qaHolder.setLayoutParams(layoutParams);

            guideLineWidth = holderWidth - context.getResources().getDimensionPixelSize(R.dimen.imkit_new_msg_horizontal_padding) * 2;
            minDividerWidth = context.getResources().getDimensionPixelSize(R.dimen.imkit_nick_horizontal_space);
        }
    }

    @Override
    public void setData(ImkitChatMessage message, IMCustomMessage chatMessage) {
        super.setData(message, chatMessage);
        // Runs only while holderWidth is still zero, so the sizing is done once and later binds
        // reuse it. Both widths are set even when generateMaxHolderWidth gives zero or less;
        // guideLineWidth is then not positive, and each tag gets its own row.
        if (holderWidth == 0) {
            holderWidth = generateMaxHolderWidth(context);
            if (holderWidth > 0) {
                ViewGroup.LayoutParams layoutParams = qaHolder.getLayoutParams();
                layoutParams.width = holderWidth;
                qaHolder.setLayoutParams(layoutParams);
            }

            guideLineWidth = holderWidth - context.getResources().getDimensionPixelSize(R.dimen.imkit_new_msg_horizontal_padding) * 2;
            minDividerWidth = context.getResources().getDimensionPixelSize(R.dimen.imkit_nick_horizontal_space);
        }
        messageContent = chatMessage;
        if (messageContent == null) {
            return;
        }

        // Cleared first so that a model from an earlier bind of this recycled holder is never
        // shown for this message.
        qaModel = null;
        JSONObject content = JSONObject.parseObject(messageContent.getContent());
        // When the content yields no JSON object, the card drops its question list and shows only
        // the text answer.
        if (content == null) {
            qaList.setVisibility(View.GONE);
            qaListTitle.setVisibility(View.GONE);
            qaAnswer.setText(messageTitle);
            return;
        }
        // A cache hit returns the same object that tag taps have modified, so the selected tag and
        // its questions survive scrolling away and back.
        if (cacheModel != null && cacheModel.containsKey(message.getLocalId())) {
            qaModel = cacheModel.get(message.getLocalId());
            LogUtil.d("refreshChatRecyclerViewAdapter_ChatUserQAMessageHolder", "hasCache, msgId = " + message.getMessageId());
        }
        if (qaModel == null) {
            // Only a fresh parse fills in a missing title and pushes the tokens to the presenter;
            // cache hits skip both.
            qaModel = ChatQAFakeModel.parseEBKJson(content.getJSONObject("ext"));
            LogUtil.d("refreshChatRecyclerViewAdapter_ChatUserQAMessageHolder", "parseModel, msgId = " + message.getMessageId());
            if (qaModel != null) {
                if (TextUtils.isEmpty(qaModel.title)) {
                    qaModel.title = presenter.getView().getCustomAIFakeFAQTitle();
                }
                presenter.updateAIToken(qaModel.aiToken, qaModel.thirdPartyToken);
            }
            // A null parse result is stored too. On the next bind containsKey is true but get
            // returns null, so the parse is tried again.
            if (cacheModel == null) {
                cacheModel = new HashMap<>();
            }
            cacheModel.put(message.getLocalId(), qaModel);
        }
        // With no model, every optional part of the card is hidden and only the text answer is
        // kept.
        if (qaModel == null) {
            qaTagLayout.setVisibility(View.GONE);
            qaMore.setVisibility(View.GONE);
            agentDivider.setVisibility(View.GONE);
            agentAction.setVisibility(View.GONE);
            orderDivider.setVisibility(View.GONE);
            orderAction.setVisibility(View.GONE);
            qaList.setVisibility(View.GONE);
            qaListTitle.setVisibility(View.GONE);
            qaAnswer.setText(messageTitle);
        } else {
            setupQList();

            // The listener is replaced on every bind. logTransAgent(true, …) logs an impression
            // each time a model with this button is bound, including rebinds served from the
            // cache.
            if (qaModel.showAgentTransferButton) {
                agentDivider.setVisibility(View.VISIBLE);
                agentAction.setVisibility(View.VISIBLE);
                agentAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AIMsgModel aiMsgModel = new AIMsgModel();
                        aiMsgModel.currentQAIToken = qaModel.aiToken;
                        aiMsgModel.currentQTPToken = qaModel.thirdPartyToken;
                        aiMsgModel.questionKey = "AGENT";
                        aiMsgModel.questionValue = StringResUtil.getString2(R.string.key_im_servicechat_txtagentservice);
                        aiMsgModel.aiCmd = RobotMessageAPI.AICMD.getCmdFromKey(aiMsgModel.questionKey);
                        aiMsgModel.msgScene = AIMsgModel.MsgScene.AGENT.getScene();
                        AIChatQuestionEvent chatQuestionEvent = new AIChatQuestionEvent(aiMsgModel, AIChatQuestionEvent.QSource.FAKE_FAQ);
                        // Marks the event as a request to transfer to a human agent, on top of the
                        // "AGENT" key and the AGENT scene set above.
                        chatQuestionEvent.isTransAgent = true;
                        EventBusManager.post(chatQuestionEvent);

                        logTransAgent(false, message);
                    }
                });

                logTransAgent(true, message);

            } else {
                agentAction.setVisibility(View.GONE);
                agentDivider.setVisibility(View.GONE);
            }

            // Visibility is set in both branches because the holder is recycled and may still show
            // the previous message's buttons.
            if (qaModel.showOrderButton) {
                orderDivider.setVisibility(View.VISIBLE);
                orderAction.setVisibility(View.VISIBLE);
                orderAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBusManager.post(new AIChatMoreQEvent(1, chatId));
                    }
                });
            } else {

                orderDivider.setVisibility(View.GONE);
                orderAction.setVisibility(View.GONE);
            }
            // An empty title hides the answer text instead of showing an empty line.
            if (TextUtils.isEmpty(qaModel.title)) {
                qaAnswer.setVisibility(View.GONE);
            } else {
                qaAnswer.setVisibility(View.VISIBLE);
                qaAnswer.setText(qaModel.title);
            }
            qaAnswer.setMovementMethod(LinkTextViewMovementMethod.getInstance());
        }
    }

    /**
     * Redraws the tags and the question list from qaModel. It is called on bind and again after
     * each tag change. With more than four questions the list starts collapsed. For example, with
     * six questions subList(0, 4) is shown; tapping qaMore shows all six and rotates the arrow to
     * 0, and tapping it again goes back to four.
     */
    private void setupQList() {
        if (qaModel.categoryList != null && qaModel.categoryList.size() > 0) {
            refreshSuggestTags();
            qaTagLayout.setVisibility(View.VISIBLE);
        } else {
            qaTagLayout.setVisibility(View.GONE);
        }

        if (qaModel.questionList == null || qaModel.questionList.size() == 0) {
            qaList.setVisibility(View.GONE);
            qaListTitle.setVisibility(View.GONE);
            qaMore.setVisibility(View.GONE);
        } else {
            if (qaModel.questionList.size() > 4) {
                qaMore.setVisibility(View.VISIBLE);
                // Selection and rotation are reset on each redraw because the list always starts
                // collapsed here. A recycled qaMore could otherwise look expanded while only four
                // rows are shown.
                qaMore.setSelected(false);
                qaMore.setRotation(180);
                qaMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.isSelected()) {
                            // subList is a view over questionList, not a copy, so it reflects that
                            // list as it stands when the tap happens.
                            qaAdapter.setData(qaModel.questionList.subList(0, 4));
                            v.setSelected(false);
                            v.setRotation(180);
                        } else {
                            qaAdapter.setData(qaModel.questionList);
                            v.setSelected(true);
                            v.setRotation(0);
                        }
                    }
                });
                qaAdapter.setData(qaModel.questionList.subList(0, 4));
            } else {
                qaAdapter.setData(qaModel.questionList);
                qaMore.setVisibility(View.GONE);
            }
            // The list and its title appear only when there is at least one question; the empty
            // case hides both along with qaMore.
            qaList.setVisibility(View.VISIBLE);
            qaListTitle.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        // The long-press menu on this card offers only deletion.
        return Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }

    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_qa_ebk_fake_right : R.layout.imkit_chat_item_qa_ebk_fake_left;
    }

    /**
     * Rebuilds the whole tag area on each call; removeAllViews keeps earlier tags from piling up.
     * In each row the first tag has no left margin and the others get 6dp. Every row after the
     * first gets a 6dp top margin. The selected tag is the one equal to qaModel.currentQ, drawn
     * with white text on the selected background.
     */
    private void refreshSuggestTags() {
        List<List<AIQModel>> lines = calculateLines();

        qaTagLayout.removeAllViews();

        int gap = DensityUtils.dp2px(context, 6);
        if (lines != null && lines.size() >= 1) {
            for (int i = 0; i < lines.size(); i++) {
                LinearLayout lineLayout = new LinearLayout(context);
                lineLayout.setGravity(Gravity.CENTER_VERTICAL);
                lineLayout.setOrientation(LinearLayout.HORIZONTAL);
                List<AIQModel> lineqs = lines.get(i);
                for (int j = 0; j < lineqs.size(); j++) {
                    final AIQModel tag = lineqs.get(j);
                    if (tag != null) {
                        // generateTextView gives each tag a fixed width, its text width plus 20dp,
                        // so the row layout does not re-measure the text.
                        IMTextView textView = generateTextView(j == 0 ? 0 : gap, tag.questionStr);
                        if (tag.equals(qaModel.currentQ)) {
                            textView.setTextColor(0xFFFFFFFF);
                            textView.setBackgroundResource(R.drawable.imkit_qa_fake_tag_bg_selected);
                        } else {
                            textView.setTextColor(context.getResources().getColor(R.color.imkit_new_msg_main_blue));
                            textView.setBackgroundResource(R.drawable.imkit_qa_fake_tag_bg_normal);
                        }
                        // tag is final and taken per item, so each listener changes to its own
                        // tag.
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                changeTag(tag);
                            }
                        });
                        lineLayout.addView(textView);
                    }
                }
                if (i > 0) {
                    LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lineParams.topMargin = gap;
                    lineLayout.setLayoutParams(lineParams);
                }
                qaTagLayout.addView(lineLayout);
            }
        }
    }

    /**
     * Packs the non-null categories into rows greedily, in list order. A tag's width is its
     * measured text plus the tag padding on both sides. A row keeps taking tags while the sum of
     * their widths plus minDividerWidth for each gap stays within guideLineWidth. The first tag of
     * a row is always placed, however wide it is.
     */
    private List<List<AIQModel>> calculateLines() {
        // A throwaway view with no text, used only for its paint so measurements match the tags'
        // text style.
        IMTextView measureView = generateTextView(0, null);

        float lineWidth = 0;
        List<List<AIQModel>> lines = new ArrayList<>();
        List<AIQModel> lineData = new ArrayList<>();

        for (int i = 0; i < qaModel.categoryList.size(); i++) {
            AIQModel model = qaModel.categoryList.get(i);
            if (model == null) {
                continue;
            }
            float itemWidth = measureView.getPaint().measureText(model.questionStr) + context.getResources().getDimensionPixelSize(R.dimen.imkit_fake_qa_text_padding) * 2;
            // Each branch closes the row when it reaches the last index, because no separate step
            // after the loop adds the last row.
            if (lineData.size() == 0) {//first item in the row
                lineData.add(model);
                lineWidth += itemWidth;
                if (i == qaModel.categoryList.size() - 1) {
                    lines.add(lineData);
                }
            } else {
                // Worked example with guideLineWidth 300, minDividerWidth 10 and items 120, 100,
                // 90. The second item gives 120 + 100 + 10 = 230, so it joins the row. The third
                // gives 220 + 90 + 20 = 330, so it starts a new row.
                if (lineWidth + itemWidth + lineData.size() * minDividerWidth > guideLineWidth) {
                    lines.add(lineData);
                    lineData = new ArrayList<>();
                    lineData.add(model);
                    // The moved tag starts the new row alone. If it is the last item, that row is
                    // closed at once; otherwise the running width restarts from this tag's width.
                    if (i == qaModel.categoryList.size() - 1) {
                        lines.add(lineData);
                    } else {
                        lineWidth = itemWidth;
                    }
                } else {
                    lineData.add(model);
                    lineWidth += itemWidth;
                    if (i == qaModel.categoryList.size() - 1) {
                        lines.add(lineData);
                    }
                }
            }
        }
        return lines;

    }

    /**
     * Builds one single-line tag that ellipsizes at the end. With text, its width is the text's
     * desired width plus 20dp. Without text it uses WRAP_CONTENT, which is how calculateLines gets
     * its measuring view. Margins of zero or less become no margin.
     */
    private IMTextView generateTextView(int leftMargin, String text) {
        IMTextView textView = new IMTextView(context);
        textView.setTextAppearance(context, R.style.chat_text_12_666666);
        textView.setGravity(Gravity.CENTER);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setIncludeFontPadding(false);
        textView.setBackgroundResource(R.drawable.imkit_qa_fake_tag_bg_normal);
        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
            TextPaint paint = textView.getPaint();
            width = ((int) Layout.getDesiredWidth(text, 0, text.length(), paint) + DensityUtils.dp2px(context, 20));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = leftMargin <= 0 ? 0 : leftMargin;
        textView.setLayoutParams(params);
        return textView;
    }

    /**
     * Shows the questions for the tapped tag. If the model already holds a non-empty list for it,
     * the list is applied at once. Otherwise the loading view is shown and the list is requested
     * through the presenter.
     */
    private void changeTag(final AIQModel tag) {
        List<AIQModel> qAList = null;
        if ((qAList = qaModel.getCachedQList(tag)) == null || qAList.size() <= 0) {
            loading.setVisibility(View.VISIBLE);

            // The response updates the model it was requested for, even if the holder has since
            // been bound to another message. The card is redrawn only if that model is still the
            // bound one.
            final ChatQAFakeModel requestModel = qaModel;
            // A null tag is sent as a null question id.
            presenter.sendGetCommonFAQ(tag == null ? null : tag.questionId, new IMResultCallBack() {
                @Override
                public void onResult(ErrorCode errorCode, Object o, Exception e) {
                    handleQaResult(errorCode, (org.json.JSONObject) o, e);
                }

                public void handleQaResult(final ErrorCode code, final org.json.JSONObject response, Exception exception) {
                    // The callback may arrive off the main thread, so model updates and view
                    // changes are posted to the UI thread.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ChatQAFakeModel modelFromJSONObject = null;
                            if (code == ErrorCode.SUCCESS && response != null) {
                                // The org.json response is turned into text and parsed again with
                                // fastjson into a ChatQAFakeModel, from which only questionList is
                                // used.
                                modelFromJSONObject = JSONObject.parseObject(response.toString(), ChatQAFakeModel.class);
                            }

                            if (modelFromJSONObject != null) {
                                requestModel.setCurrentQ(tag, modelFromJSONObject.questionList);
                                if (qaModel == requestModel) {
                                    setupQList();
                                }
                            } else {
                                // On failure or an empty response the tag is still recorded with a
                                // null list. The empty-list branch of setupQList then hides the
                                // question list.
                                requestModel.setCurrentQ(tag, null);
                                if (qaModel == requestModel) {
                                    setupQList();
                                }
                            }
                            // The loading view is hidden in every outcome, even when the holder
                            // now shows another message.
                            loading.setVisibility(View.GONE);
                        }
                    });
                }
            });
        } else {
            qaModel.setCurrentQ(tag, qAList);
            setupQList();
        }
    }

    /**
     * Static and shared by all instances of this holder, keyed by local message id. It grows until
     * clearCacheModels sets it back to null.
     */
    private static Map<String, ChatQAFakeModel> cacheModel;

    public static void clearCacheModels() {
        if (cacheModel != null) {
            cacheModel.clear();
            cacheModel = null;
        }
    }

    /**
     * Sends a trace for an impression ("o_implus_agent") or a code event for a click
     * ("c_implus_agent"). Both carry bizType, session id, message id and the model's aiToken.
     */
    private void logTransAgent(final boolean isImpression, final ImkitChatMessage message) {
        // This runs on the network thread. It reads the qaModel captured when it was scheduled,
        // not the one bound when it runs.
        final ChatQAFakeModel model = qaModel;
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> data = new HashMap<>();
                data.put("bizType", message.getBizType());
                data.put("sessionid", presenter.getSessionId());
                data.put("messageid", message.getMessageId());
                data.put("aiToken", model.aiToken);
                if (isImpression) {
                    IMActionLogUtil.logTrace("o_implus_agent", data);
                } else {
                    IMActionLogUtil.logCode("c_implus_agent", data);
                }
            }
        });
    }

}
