/*
 * Binds a train order FAQ card. setData parses the "ext" object of the message's JSON content into
 * a ChatQAMultiModel and keeps it in a static map keyed by local message id, so rebinding the same
 * message reuses the model instead of parsing again. That model then drives three independent
 * sections: the order block (info rows, logo, price, status and action buttons), the question
 * list, and the extra button row for more questions, agent transfer and other orders. Clicks
 * become event bus posts or order pop-up actions, and analytics are logged on the network thread
 * through the presenter. clearCache empties the shared map, which otherwise outlives every holder.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.google.android.flexbox.FlexboxLayoutManager;

import ctrip.android.imbridge.model.selfmenu.ActionOrder;
import ctrip.android.imkit.R;
import ctrip.android.imkit.ai.adaptar.ChatTrainOrderInfoAdapter;
import ctrip.android.imkit.ai.adaptar.TrainChatOperationAdapter;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.viewmodel.ChatQAMultiModel;
import ctrip.android.imkit.viewmodel.IMKitOnTrainOperationClickListener;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.AIChatMoreQEvent;
import ctrip.android.imkit.viewmodel.events.AIChatQuestionEvent;
import ctrip.android.imkit.viewmodel.events.IMKitTrainOrderVisibleEvent;
import ctrip.android.imkit.widget.chat.qa.ChatQaView;
import ctrip.android.imkit.widget.customai.IMKitPopWindow;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatTrainQaIndexHolder extends BaseChatNoticeMessageHolder<IMCustomMessage> implements ChatQaView.OnItemClickedListener {
    private ImageView logoImageView;
    private ChatQaView qaView;
    private LinearLayout qaLinearLayout;
    private RecyclerView operationList;
    private RecyclerView trainOrderList;
    private IMTextView priceTextView;
    private IMTextView orderStateTextView;
    private ConstraintLayout orderParentLayout;


    private IMTextView orderMoreTextView;
    private IMTextView orderPersonTextView;
    private IMTextView orderOtherTextView;

    private LinearLayout extendButtons;

    private ChatQAMultiModel qaModel;
    private String messageAction;
    private ImkitChatMessage baseMessage;

    /**
     * Shared by all instances and created lazily on the first parse; an entry may hold null when
     * parsing failed, and such a message is parsed again on its next bind because the null cached
     * value does not stop the parse branch.
     */
    private static Map<String, ChatQAMultiModel> cacheModel = null;

    // Clears the cached QA models keyed by message local id
    public static void clearCache() {
        if (cacheModel != null) {
            cacheModel.clear();
            // Dropping the map itself means the next setData builds a fresh one.
            cacheModel = null;
        }
    }

    public ChatTrainQaIndexHolder(Context context) {
        super(context, R.layout.imkit_item_train_order);
        logoImageView = (ImageView) itemView.findViewById(R.id.img_train_logo);
        qaView = (ChatQaView) itemView.findViewById(R.id.list_qa);
        qaLinearLayout = (LinearLayout) itemView.findViewById(R.id.ll_qa);
        operationList = (RecyclerView) itemView.findViewById(R.id.rv_operation);
        trainOrderList = (RecyclerView) itemView.findViewById(R.id.rv_train_order_info);
        priceTextView = (IMTextView) itemView.findViewById(R.id.tv_train_price);
        orderStateTextView = (IMTextView) itemView.findViewById(R.id.tv_ticket_state);
        orderParentLayout = (ConstraintLayout) itemView.findViewById(R.id.cl_order_info);

        orderMoreTextView = (IMTextView) itemView.findViewById(R.id.tv_train_order_more);
        orderPersonTextView = (IMTextView) itemView.findViewById(R.id.tv_train_order_person);
        orderOtherTextView = (IMTextView) itemView.findViewById(R.id.tv_train_order_other);

        extendButtons = (LinearLayout) itemView.findViewById(R.id.extend_buttons);

        // "More questions" and "other orders" post the same event type, told apart by the first
        // argument, 0 or 1; chatId comes from the base holder.
        orderMoreTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusManager.post(new AIChatMoreQEvent(0, chatId));
                logDefaultClickAction("c_implus_morequestion");
            }
        });
        // Sends a synthetic "AGENT" question carrying the tokens of the bound model; this button
        // is only made visible by setOther when qaModel and its faq exist.
        orderPersonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AIMsgModel msgModel = new AIMsgModel();
                msgModel.currentQAIToken = qaModel.aiToken;
                msgModel.currentQTPToken = qaModel.thirdPartyToken;

                msgModel.questionKey = "AGENT";
                msgModel.questionValue = StringResUtil.getString2(R.string.key_im_servicechat_txtagentservice);
                // The command is derived from the question key, so the key must be set first.
                msgModel.aiCmd = RobotMessageAPI.AICMD.getCmdFromKey(msgModel.questionKey);
                msgModel.msgScene = AIMsgModel.MsgScene.AGENT.getScene();
                AIChatQuestionEvent event = new AIChatQuestionEvent(msgModel, AIChatQuestionEvent.QSource.FAKE_FAQ);
                event.isTransAgent = true;
                EventBusManager.post(event);
                logTransAgent(baseMessage);
            }
        });
        orderOtherTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusManager.post(new AIChatMoreQEvent(1, chatId));
                logDefaultClickAction("c_implus_otherorder");
            }
        });
        qaView.setOnItemClickedListener(this);
    }

    private void logDefaultClickAction(final String action) {
        // The tags are read from the presenter when the task runs on the network thread, not when
        // the button was clicked.
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> tags = new HashMap<>();
                tags.put("bizType", presenter.getView().getBizType());
                tags.put("status", presenter.getView().currentChatStatus());
                tags.put("session", presenter.getView().getSessionId());
                IMActionLogUtil.logCode(action, tags);
            }
        });

    }

    private void logTransAgent(final ImkitChatMessage msg) {

        final String aiToken = qaModel.aiToken;
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> tags = new HashMap<>();
                // msg is the message bound when the agent button was clicked, passed in as
                // baseMessage.
                tags.put("bizType", msg.getBizType());
                tags.put("sessionid", presenter.getSessionId());
                tags.put("messageid", msg.getMessageId());
                // The token is taken at click time, so a later rebind does not change what is logged.
                tags.put("aiToken", aiToken);
                IMActionLogUtil.logCode("c_implus_agent", tags);
            }
        });

    }

    @Override
    public void setData(ImkitChatMessage msg, IMCustomMessage model) {
        // The base holder is bound first so inherited state such as chatId and presenter is
        // current before the sections below use it.
        super.setData(msg, model);
        baseMessage = msg;
        JSONObject object = JSONObject.parseObject(model.getContent());
        // A cache hit reuses the model parsed earlier for this local id, including any moreButton
        // value fixed at that time.
        if (cacheModel != null && cacheModel.containsKey(msg.getLocalId())) {
            qaModel = cacheModel.get(msg.getLocalId());

            LogUtil.d("refreshChatRecyclerViewAdapter_ChatUserQAMessageHolder", "hasCache" + ", msgId = " + msg.getMessageId());

        } else {
            // Cleared so the previous message's model cannot carry over into this bind.
            qaModel = null;
        }
        // The presenter's AI tokens are updated only when a model is parsed, not on cache hits, so
        // rebinding an old message does not push its tokens again.
        if (object != null && qaModel == null) {
            qaModel = ChatQAMultiModel.parseMultiFAQModel(object.getJSONObject("ext"));

            if (qaModel != null) {
                presenter.updateAIToken(qaModel.aiToken, qaModel.thirdPartyToken);
                if (qaModel.faq != null) {
                    // moreButton is taken from the presenter's state at parse time and then stays
                    // frozen in the cached model until clearCache runs.
                    qaModel.faq.moreButton = presenter.checkStayOnQStatus();
                }
            }
            if (cacheModel == null) {
                cacheModel = new HashMap<>();
            }
            // The result is stored even when null.
            cacheModel.put(msg.getLocalId(), qaModel);
        }
        // Each of these three steps checks for a null model itself, so a message without parsable
        // content hides the order block, the question list and the button row.
        setTrainOrderInfo(qaModel);
        setupQaList(qaModel);
        setOther();
    }

    private void setOther() {
        // canShow ends true when any of the three buttons is visible; for example, no agent button
        // sets it false, then a more button sets it true again, so the row is shown.
        boolean canShow = false;
        if (qaModel == null || qaModel.faq == null) {
            orderMoreTextView.setVisibility(View.GONE);
            orderPersonTextView.setVisibility(View.GONE);
            orderOtherTextView.setVisibility(View.GONE);
            canShow = false;
        } else {
            ChatQAMultiModel.MultiFAQ faq = qaModel.faq;
            if (faq.agentButton) {
                orderPersonTextView.setVisibility(View.VISIBLE);
                canShow = true;
            } else {
                orderPersonTextView.setVisibility(View.GONE);
                canShow = false;
            }
            if (faq.moreButton) {
                orderMoreTextView.setVisibility(View.VISIBLE);
                canShow = true;
            } else {
                orderMoreTextView.setVisibility(View.GONE);
            }
            if (faq.orderButton) {
                orderOtherTextView.setVisibility(View.VISIBLE);
                canShow = true;
            } else {
                orderOtherTextView.setVisibility(View.GONE);
            }
        }
        // The button row is hidden as a whole when all three buttons are hidden.
        if (extendButtons != null) {
            extendButtons.setVisibility(canShow ? View.VISIBLE : View.GONE);
        }
    }

    private void setPriceInfo(final ChatQAMultiModel model) {
        // Only reached from setTrainOrderInfo after the order check, so the early return is a
        // guard for other callers.
        if (model == null || model.order == null) {
            return;
        }
        final ChatQAMultiModel.Order order = model.order;
        // Price text is the currency directly followed by the price, for example "CNY" and "120"
        // give "CNY120"; if either part is empty the text is cleared.
        if (TextUtils.isEmpty(order.currency) || TextUtils.isEmpty(order.price)) {
            priceTextView.setText("");
        } else {
            priceTextView.setText(order.currency + order.price);
        }
        orderStateTextView.setText(order.status);
    }

    private void setQaOperation(final ChatQAMultiModel model) {
        // With no actions, an existing adapter is emptied; with no adapter yet there is nothing to
        // clear.
        if (model == null || model.order == null || model.order.orderActionList == null || model.order.orderActionList.size() == 0) {
            RecyclerView.Adapter adapter = operationList.getAdapter();
            if (adapter != null) {
                ((TrainChatOperationAdapter) adapter).setDataList(null);
            }
        } else {
            RecyclerView.Adapter adapter = operationList.getAdapter();
            // The first bind with actions creates the adapter, layout manager and listener from a
            // copy of the list; later binds only replace the adapter's data.
            if (adapter == null) {
                ArrayList<ActionOrder.Action> operationItems = new ArrayList<>();
                operationItems.addAll(model.order.orderActionList);
                TrainChatOperationAdapter operationAdapter = new TrainChatOperationAdapter(operationList.getContext(), operationItems);
                operationAdapter.setOnTrainOperationClickListener(new IMKitOnTrainOperationClickListener() {
                    @Override
                    public void onItemClicked(ActionOrder.Action info, int position) {
                        try {
                            // A missing or non-numeric orderId throws here, and the catch below
                            // swallows it, so neither the order action nor its log runs.
                            Long orderId = Long.valueOf(model.order.orderId);
                            IMKitPopWindow.processOrderItemClick(itemView.getContext(),
                                    info,
                                    ChatTrainQaIndexHolder.this.presenter.getView().getBusUrl(),
                                    ChatTrainQaIndexHolder.this.presenter.getView().getBu(),
                                    orderId,
                                    ChatTrainQaIndexHolder.this.presenter.getView().getSessionId());

                            ChatTrainQaIndexHolder.this.logTrainOrderOperation(info, position);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // A flexbox layout lets the action buttons wrap onto further lines.
                operationList.setLayoutManager(new FlexboxLayoutManager(context));
                operationList.setAdapter(operationAdapter);
            } else {
                ((TrainChatOperationAdapter) adapter).setDataList(model.order.orderActionList);
            }
        }
    }

    private void logTrainOrderOperation(final ActionOrder.Action info, final int position) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> tags = new HashMap<>();
                tags.put("bizType", ChatTrainQaIndexHolder.this.presenter.getView().getBizType());
                // position is the adapter position passed to the click listener, and content is
                // the action's title.
                tags.put("sequence", position);
                tags.put("content", info.title);
                tags.put("status", ChatTrainQaIndexHolder.this.presenter.getView().currentChatStatus());
                tags.put("session", ChatTrainQaIndexHolder.this.presenter.getView().getSessionId());
                IMActionLogUtil.logCode("c_implus_orderaction", tags);
            }
        });

    }

    private void setTrainOrderInfo(final ChatQAMultiModel model) {
        // With no order info rows the whole order block is hidden, and logo, price, status and
        // action buttons are left untouched.
        if (model == null || model.order == null || model.order.orderInfoList == null || model.order.orderInfoList.size() == 0) {
            orderParentLayout.setVisibility(View.GONE);
        } else {
            orderParentLayout.setVisibility(View.VISIBLE);
            RecyclerView.Adapter adapter = trainOrderList.getAdapter();
            if (adapter == null) {
                List<ChatQAMultiModel.OrderInfo> orderInfoList = new ArrayList<>();
                orderInfoList.addAll(model.order.orderInfoList);
                ChatTrainOrderInfoAdapter orderInfoAdapter = new ChatTrainOrderInfoAdapter(trainOrderList.getContext(), orderInfoList);
                // Layout manager and decoration are set only together with the first adapter, so
                // rebinding never stacks extra decorations.
                trainOrderList.setLayoutManager(new LinearLayoutManager(trainOrderList.getContext()));
                trainOrderList.addItemDecoration(new BottomSpaceDecoration());
                trainOrderList.setAdapter(orderInfoAdapter);
            } else {
                ((ChatTrainOrderInfoAdapter) adapter).setDataList(model.order.orderInfoList);
            }

            // The default logo drawable is passed to the loader alongside the order's icon URL.
            IMImageLoaderUtil.displayImage(model.order.iconUrl, logoImageView, R.drawable.imkit_default_logo);

            setPriceInfo(model);
            setQaOperation(model);
        }
    }

    /**
     * Adds 8 dp below every order info row, the last one included.
     */
    private static class BottomSpaceDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.bottom = DensityUtils.dp2px(parent.getContext(), 8);
        }
    }

    private boolean isTourHisMsg(String actionCode) {
        return TextUtils.equals(actionCode, "CTL03") || TextUtils.equals(actionCode, "CTL04");
    }

    private void setupQaList(ChatQAMultiModel model) {
        // The question section is hidden when the model, its faq or its question list is missing
        // or empty.
        if (model == null || model.faq == null || model.faq.questionList == null || model.faq.questionList.size() == 0) {
            qaLinearLayout.setVisibility(View.GONE);
        } else {
            qaLinearLayout.setVisibility(View.VISIBLE);
            qaView.setQaData(model.faq.questionList);
        }
    }

    @Override
    public void onViewDetachedFromWindow() {
        // Visibility events are posted only for cards that show order rows, before the base class
        // handles the detach.
        if (qaModel != null && qaModel.order != null && qaModel.order.orderInfoList != null && qaModel.order.orderInfoList.size() > 0) {
            EventBusManager.post(new IMKitTrainOrderVisibleEvent(false, qaModel));
        }
        super.onViewDetachedFromWindow();
    }

    @Override
    public void onViewAttachedToWindow() {
        if (qaModel != null && qaModel.order != null && qaModel.order.orderInfoList != null && qaModel.order.orderInfoList.size() > 0) {
            EventBusManager.post(new IMKitTrainOrderVisibleEvent(true, qaModel));
        }
        super.onViewAttachedToWindow();
    }

    @Override
    public void onItemClickedListener(AIQModel qModel) {
        // Clicks are ignored while no model is bound.
        if (qaModel != null) {
            if (isTourHisMsg(messageAction)) {
                ChatCommonUtil.showToast(R.string.imkit_ai_history_faq_click_tip);
            } else {
                AIMsgModel msgModel = new AIMsgModel();
                msgModel.currentQAIToken = qaModel.aiToken;
                msgModel.currentQTPToken = qaModel.thirdPartyToken;

                msgModel.questionValue = qModel.questionStr;
                msgModel.category = qModel.category;
                // A leaf question is sent with its relationGuid as the key; any other question
                // sends its id with the fixed key "FAQ".
                if (qModel.isleaf) {
                    msgModel.questionKey = qModel.relationGuid;
                } else {
                    msgModel.questionId = qModel.questionId;
                    msgModel.questionKey = "FAQ";
                }

                msgModel.msgScene = AIMsgModel.MsgScene.FAQ.getScene();
                // Must follow the key assignment above, since the command is looked up from
                // questionKey.
                msgModel.aiCmd = RobotMessageAPI.AICMD.getCmdFromKey(msgModel.questionKey);

                EventBusManager.post(new AIChatQuestionEvent(msgModel, AIChatQuestionEvent.QSource.FAKE_FAQ));
            }
        }
    }
}
