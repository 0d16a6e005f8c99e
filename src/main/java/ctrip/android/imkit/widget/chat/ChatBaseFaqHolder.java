/*
 * Binds a robot FAQ chat message to a bubble that can show a list of suggested questions, a row of
 * quick-question chips, and buttons to transfer to an agent, ask more, or pick an order. setData
 * sizes the bubble, reads the biz type, asks the subclass for the FAQ model through getQaModel,
 * and then runs the process steps, each of which shows or hides its own part based on that model.
 * With no model, every one of these parts is hidden. Taps on questions or chips build an
 * AIMsgModel through buildAIQuestionModel and pass it to the subclass's sendQaQuestion, while the
 * agent, more and order buttons post events on the event bus. Exposure and click logging runs on a
 * network thread against a snapshot of the current model.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.flexbox.FlexboxLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.adapter.ChatQAMessageAdapter;
import ctrip.android.imkit.mbconfig.EBKAgentTipConfig;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.viewmodel.ChatFaqImp;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.AIChatMoreQEvent;
import ctrip.android.imkit.viewmodel.events.AIChatQuestionEvent;
import ctrip.android.imkit.widget.IMKitGridView;
import ctrip.android.imkit.widget.chat.qa.ChatQaView;
import ctrip.android.imlib.sdk.implus.AIMsgModel;
import ctrip.android.imlib.sdk.implus.ai.AIQModel;
import ctrip.android.imlib.sdk.implus.ai.RobotMessageAPI;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * T is the model type that getQaModel returns. The latest one is kept in faqModel, and each
 * listener reads that field when it fires, so a recycled holder sends questions with the tokens of
 * the message bound most recently.
 */
public abstract class ChatBaseFaqHolder<T extends ChatFaqImp> extends BaseChatUserMessageHolder<IMCustomMessage> {


    /**
     * 机器人列表信息
     */
    protected ChatQaView qaView;
    protected IMTextView moreAction;
    protected IMTextView agentAction;
    protected IMTextView orderAction;
    protected View guessTitle;

    protected View moreDivider;
    protected View orderDivider;
    protected View agentDivider;
    /**
     * The bubble container: it takes holderWidth as its width and opens the long-press popup.
     */
    private MaskLongClickLayout qaHolder;
    protected FlexboxLayout menuLayout;
    /**
     * Parsed from the message's biz type in setData and used to look up the agent tip. When
     * parsing fails, it keeps the value from the previous bind, or 0 on the first bind.
     */
    private int bizType;
    /** Set by subclasses when they show an answer or a question block, for adjustAnswerAndFaqBgLayout. */
    protected boolean answerLayoutHasContent;
    protected boolean faqLayoutHasContent;
    /**
     * Null until setData runs, and set to null again when getQaModel returns null. In that case
     * setData returns before any process step that reads it.
     */
    private T faqModel;
    public static final int ITEMS_PER_PAGE = 8; //每页8个记录

    public ChatBaseFaqHolder(Context activity, boolean isLeft) {
        super(activity, isLeft);
        // initView runs inside this constructor, so a subclass override runs before that
        // subclass's own field initializers.
        initView();
    }

    protected void initView() {
        qaHolder = itemView.findViewById(R.id.chat_qa_layout);
        menuLayout = itemView.findViewById(R.id.chat_fl_menu);
        qaHolder.setOnLongClickListener(onPopWindowLongClickListener);
        qaView = itemView.findViewById(R.id.chat_qa_list);
        agentDivider = itemView.findViewById(R.id.chat_qa_agent_divider);
        agentAction = itemView.findViewById(R.id.chat_qa_agent_action);
        moreDivider = itemView.findViewById(R.id.chat_qa_more_divider);
        moreAction = itemView.findViewById(R.id.chat_qa_more_action);
        orderDivider = itemView.findViewById(R.id.chat_qa_order_divider);
        orderAction = itemView.findViewById(R.id.chat_qa_order_action);
        guessTitle = itemView.findViewById(R.id.chat_qa_guess_title);


        // Applies the width only when holderWidth is already known at construction; otherwise
        // setData computes it on the first bind.
        if (holderWidth > 0) {
            ViewGroup.LayoutParams params = qaHolder.getLayoutParams();
            params.width = holderWidth;
            qaHolder.setLayoutParams(params);
        }
    }

    /**
     * 初始化便捷问词菜单
     */
    protected void processQuestionMenu() {
        List<AIQModel> menuList = faqModel.getMenuList();
        // A null or empty menu hides the whole chip row and leaves its existing children in place
        // for later reuse.
        if (menuList == null || menuList.size() < 1) {
            menuLayout.setVisibility(View.GONE);
            return;
        }
        menuLayout.setVisibility(View.VISIBLE);
        //初始化child
        int newSize = menuList.size();
        int curSize = menuLayout.getChildCount();
        // Chip views are reused across binds. Only the shortfall is created, and only the surplus
        // is removed. For example, with 2 chips present and 4 needed, two are added; with 5
        // present and 3 needed, two are removed.
        if (newSize > curSize) {
            Context context = menuLayout.getContext();
            // Paddings and margins are converted from dp once, before the loop, and are shared by
            // every chip it creates.
            int hPadding = DensityUtils.dp2px(context, 12);
            int vPadding = DensityUtils.dp2px(context, 8);
            int rMargin = DensityUtils.dp2px(context, 8);
            int bMargin = DensityUtils.dp2px(context, 6);
            while (menuLayout.getChildCount() < newSize) {
                FlexboxLayout.LayoutParams rlp = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rlp.bottomMargin = bMargin;
                rlp.rightMargin = rMargin;
                IMTextView txt = new IMTextView(menuLayout.getContext());
                txt.setBackgroundResource(R.drawable.imkit_shape_round_solid_f8f8f8_14);
                txt.setTextColor(context.getResources().getColor(R.color.imkit_new_msg_main_blue));
                txt.setTextSize(12);
                txt.setPadding(hPadding, vPadding, hPadding, vPadding);
                txt.setSingleLine();
                txt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag is set by the binding loop below, so a click always sends the
                        // question currently shown on that chip. The tokens are read from faqModel
                        // when the click happens.
                        Object tag = v.getTag();
                        if (tag != null && (tag instanceof AIQModel)) {
                            AIQModel aiqModel = (AIQModel) tag;
                            AIMsgModel aiMsgModel = buildAIQuestionModel(faqModel.getTPToken(), faqModel.getAIToken(), aiqModel);
                            sendQaQuestion(aiMsgModel);
                        }
                    }
                });
                menuLayout.addView(txt, rlp);
            }
        } else if (newSize < curSize) {
            while (menuLayout.getChildCount() > newSize) {
                // Removing from the front is harmless, because every remaining child is rebound
                // with text and tag by the loop below.
                menuLayout.removeViewAt(0);
            }
        }
        //处理child
        for (int i = 0; i < newSize; i++) {
            // This cast relies on every child of menuLayout being an IMTextView, as the chips
            // added above are.
            IMTextView childAt = (IMTextView) menuLayout.getChildAt(i);
            AIQModel aiqModel = menuList.get(i);
            childAt.setTag(aiqModel);
            childAt.setText(aiqModel.questionStr);
        }
    }

    /**
     * 通用问题模型
     */
    protected AIMsgModel buildAIQuestionModel(String currentQTPToken, String currentQAIToken, AIQModel aiqModel) {
        AIMsgModel aiMsgModel = new AIMsgModel();
        aiMsgModel.currentQAIToken = currentQAIToken;
        aiMsgModel.currentQTPToken = currentQTPToken;
        aiMsgModel.questionValue = aiqModel.questionStr;
        aiMsgModel.category = aiqModel.category;
        if (aiqModel.isleaf) {
            aiMsgModel.questionKey = aiqModel.relationGuid;
        } else {
            aiMsgModel.questionId = aiqModel.questionId;
            aiMsgModel.questionKey = "FAQ";
        }
        aiMsgModel.msgScene = AIMsgModel.MsgScene.FAQ.getScene();
        aiMsgModel.aiCmd = RobotMessageAPI.AICMD.getCmdFromKey(aiMsgModel.questionKey);
        return aiMsgModel;
    }

    @Override
    public void setData(ImkitChatMessage message, IMCustomMessage baseMessageContent) {
        super.setData(message, baseMessageContent);
        // A holderWidth of 0 means the width has not been computed yet, so it is computed once
        // here. After a configuration change, the existing value is only re-applied to the bubble,
        // not recomputed.
        if (holderWidth == 0) {
            holderWidth = generateMaxHolderWidth(itemView.getContext());
            if (holderWidth > 0) {
                ViewGroup.LayoutParams params = qaHolder.getLayoutParams();
                params.width = holderWidth;
                qaHolder.setLayoutParams(params);
            }

        } else if (configurationChanged) {
            if (holderWidth > 0) {
                ViewGroup.LayoutParams params = qaHolder.getLayoutParams();
                params.width = holderWidth;
                qaHolder.setLayoutParams(params);
            }

        }
        try {
            // A null or non-numeric biz type throws, and the exception is swallowed, leaving
            // bizType unchanged.
            bizType = Integer.valueOf(message.getBizType());
        } catch (Exception ignore) {
        }
        // getQaModel must run before the process steps, because each of them reads faqModel.
        faqModel = getQaModel(message, baseMessageContent);
        if (faqModel == null) {
            guessTitle.setVisibility(View.GONE);
            qaView.setVisibility(View.GONE);
            menuLayout.setVisibility(View.GONE);
            agentAction.setVisibility(View.GONE);
            agentDivider.setVisibility(View.GONE);
            moreAction.setVisibility(View.GONE);
            moreDivider.setVisibility(View.GONE);
            orderAction.setVisibility(View.GONE);
            orderDivider.setVisibility(View.GONE);
            return;
        }
        processQuestionList();
        processTransferAgent();
        processAskMore();
        processShowOrderButton();
        processQuestionMenu();
    }

    /*提取QA消息内容*/
    protected abstract T getQaModel(ImkitChatMessage message, IMCustomMessage baseMessageContent);

    protected void processQuestionList() {
        List<AIQModel> questionList = faqModel.getQuestionList();
        if (questionList == null || questionList.size() == 0) {
            guessTitle.setVisibility(View.GONE);
            qaView.setVisibility(View.GONE);
        } else {
            // Exposure is logged on every bind that shows questions, with page 0, which is
            // reported as page "1".
            logFAQ(true, 0, baseMessage, null, 0);
            qaView.setQaData(faqModel.getQuestionList());
            qaView.setOnItemClickedListener(new ChatQaView.OnItemClickedListener() {
                @Override
                public void onItemClickedListener(AIQModel aiqModel) {
                    AIMsgModel aiMsgModel = buildAIQuestionModel(faqModel.getTPToken(), faqModel.getAIToken(), aiqModel);
                    sendQaQuestion(aiMsgModel);
                    // indexOf compares with equals, so a duplicate question gives its first
                    // position, and a question missing from the list gives -1, which is logged as
                    // sequence "0".
                    int index = faqModel.getQuestionList().indexOf(aiqModel);
                    logFAQ(false, 0, baseMessage, aiqModel, index);
                }
            });
            qaView.setVisibility(View.VISIBLE);
            guessTitle.setVisibility(View.VISIBLE);
        }
    }

    /*FAQ数据支撑*/
    protected void logFAQ(boolean trace, int page, ImkitChatMessage baseMessage, AIQModel aiqModel, int index) {
        // The model is captured on the calling thread, so a rebind before the background task runs
        // does not change the aiToken that gets logged.
        final T model = faqModel;
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> value = new HashMap<>();
                value.put("bizType", baseMessage.getBizType());
                value.put("sessionid", presenter.getSessionId());
                // Page and index are zero-based here and logged one-based. For example, page 0
                // becomes "1", and index 2 becomes sequence "3".
                value.put("page", String.valueOf(page + 1));
                value.put("messageid", baseMessage.getMessageId());
                value.put("aiToken", model.getAIToken());
                // trace=true logs an exposure under o_implus_faq with no question fields.
                // Otherwise a click is logged under c_implus_faq with the question guid, when one
                // is given, and its sequence.
                if (trace) {
                    IMActionLogUtil.logTrace("o_implus_faq", value);
                } else {
                    if (aiqModel != null) {
                        value.put("questionguid", aiqModel.relationGuid);
                    }
                    value.put("sequence", String.valueOf(index + 1));
                    IMActionLogUtil.logCode("c_implus_faq", value);
                }
            }
        });
    }

    /**
     * Logging with the whole question list; logs through the five-argument form, with the index of
     * the chosen question. Subclasses that log nothing override it.
     */
    protected void logFAQ(boolean success, ImkitChatMessage chatMsg, List<AIQModel> qList, AIQModel selectedQ, int currentRefreshPage, int totalRefreshPage, int qCountOnePage) {
        // The index is -1 when either the list or the chosen question is null, and likewise when
        // the question is not in the list, so the sequence logged is "0". currentRefreshPage is
        // passed on as the zero-based page.
        logFAQ(success, currentRefreshPage, chatMsg, selectedQ, qList == null || selectedQ == null ? -1 : qList.indexOf(selectedQ));
    }

    /** Whether the questions are FAQ questions (true) rather than plain answers; subclasses decide. */
    protected boolean isQTypeFAQ() {
        return false;
    }

    /**
     * With both an answer and a question block shown, the question block is set apart from the
     * answer by a gap; with only one of them it sits flush.
     */
    protected void adjustAnswerAndFaqBgLayout() {
        // For example, when both flags are true, the gap is 8 dp in pixels; when either is false,
        // it is 0.
        int gap = answerLayoutHasContent && faqLayoutHasContent ? DensityUtils.dp2px(itemView.getContext(), 8) : 0;
        if (guessTitle != null) {
            // Only the top padding changes; left, right and bottom are read back so they keep
            // their current values.
            guessTitle.setPadding(guessTitle.getPaddingLeft(), gap, guessTitle.getPaddingRight(), guessTitle.getPaddingBottom());
        }
    }

    /*FAQ弹框入口相关数据支持*/
    private void logExtraEntrance(boolean trace, String key, ImkitChatMessage baseMessage) {
        // The snapshot follows the same reasoning as in logFAQ. key names the event, and trace
        // chooses between an exposure log and a click log.
        final T model = faqModel;
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> value = new HashMap<>();
                value.put("bizType", baseMessage.getBizType());
                value.put("sessionid", presenter.getSessionId());
                value.put("messageid", baseMessage.getMessageId());
                value.put("aiToken", model.getAIToken());
                if (trace) {
                    IMActionLogUtil.logTrace(key, value);
                } else {
                    IMActionLogUtil.logCode(key, value);
                }
            }
        });
    }

    /**
     * 相关问题
     */
    private IMKitGridView createGridView(final int page, List<AIQModel> aiqModels) {
        // Builds a two-column grid for one page of questions, with the same spacing horizontally
        // and vertically. A tap sends the question and logs it with this page and the index the
        // adapter reports.
        Context context = itemView.getContext();
        IMKitGridView gridView = new IMKitGridView(context);
        gridView.setSelector(android.R.color.transparent);
        gridView.setNumColumns(2);
        int horizontalSpacing = context.getResources().getDimensionPixelSize(R.dimen.imkit_qa_list_spacing);
        gridView.setHorizontalSpacing(horizontalSpacing);
        gridView.setVerticalSpacing(horizontalSpacing);
        gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ChatQAMessageAdapter adapter = new ChatQAMessageAdapter(context);
        gridView.setVerticalScrollBarEnabled(false);
        adapter.setQAClickListener(new ChatQAMessageAdapter.QAClickListener() {
            @Override
            public void onClick(AIQModel aiqModel, int index) {
                AIMsgModel aiMsgModel = buildAIQuestionModel(faqModel.getTPToken(), faqModel.getAIToken(), aiqModel);
                sendQaQuestion(aiMsgModel);
                logFAQ(false, page, baseMessage, aiqModel, index);
            }
        });
        gridView.setAdapter(adapter);
        adapter.setData(aiqModels);
        return gridView;
    }

    /*发送问题*/
    protected abstract void sendQaQuestion(AIMsgModel aiMsgModel);

    protected void processTransferAgent() {
        // The agent button is shown only when the model asks for it. Its text is replaced by the
        // configured tip for bizType when that tip is non-empty; otherwise the view keeps the text
        // it already has.
        if (faqModel.showAgentTransferButton()) {
            agentDivider.setVisibility(View.VISIBLE);
            EBKAgentTipConfig.TipModel tm = EBKAgentTipConfig.getAgentTip(bizType);
            if (tm != null && !TextUtils.isEmpty(tm.agentText)) {
                agentAction.setText(tm.agentText);
            }
            agentAction.setVisibility(View.VISIBLE);
            agentAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike buildAIQuestionModel, this message carries no questionId or category.
                    // It uses the key "AGENT" with the AGENT scene and is flagged as a transfer on
                    // the event.
                    AIMsgModel msgModel = new AIMsgModel();
                    msgModel.currentQAIToken = faqModel.getAIToken();
                    msgModel.currentQTPToken = faqModel.getTPToken();
                    msgModel.questionKey = "AGENT";
                    msgModel.questionValue = StringResUtil.getString2(R.string.key_im_servicechat_txtagentservice);
                    msgModel.aiCmd = RobotMessageAPI.AICMD.getCmdFromKey(msgModel.questionKey);
                    msgModel.msgScene = AIMsgModel.MsgScene.AGENT.getScene();
                    AIChatQuestionEvent aiChatQuestionEvent = new AIChatQuestionEvent(msgModel, AIChatQuestionEvent.QSource.COM_FAQ);
                    aiChatQuestionEvent.isTransAgent=true;
                    EventBusManager.post(aiChatQuestionEvent);
                    //数据支撑
                    logExtraEntrance(false, "c_implus_agent", baseMessage);
                }
            });
            //数据支撑
            logExtraEntrance(true, "o_implus_agent", baseMessage);
        } else {
            agentAction.setVisibility(View.GONE);
            agentDivider.setVisibility(View.GONE);
        }
    }

    protected void processAskMore() {
        if (faqModel.showAskMoreButton()) {
            moreDivider.setVisibility(View.VISIBLE);
            moreAction.setVisibility(View.VISIBLE);
            moreAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Argument 0 asks for more questions; the order button below posts the same
                    // event with 1. Unlike the agent and order buttons, this one logs nothing.
                    EventBusManager.post(new AIChatMoreQEvent(0, chatId));
                }
            });
        } else {
            moreDivider.setVisibility(View.GONE);
            moreAction.setVisibility(View.GONE);
        }
    }

    protected void processShowOrderButton() {
        if (faqModel.showOrderButton()) {
            orderDivider.setVisibility(View.VISIBLE);
            orderAction.setVisibility(View.VISIBLE);
            orderAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBusManager.post(new AIChatMoreQEvent(1, chatId));
                    logExtraEntrance(false, "c_implus_order", baseMessage);
                }
            });
            // As with the agent button, the exposure is logged on every bind that shows the order
            // button.
            logExtraEntrance(true, "o_implus_order", baseMessage);
        } else {
            orderDivider.setVisibility(View.GONE);
            orderAction.setVisibility(View.GONE);
        }
    }

}
