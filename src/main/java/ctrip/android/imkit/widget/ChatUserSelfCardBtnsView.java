/*
 * Renders up to two action buttons under a self-service chat card, built from the card message's
 * JSON content, and carries out the action of each button. initBtns parses the message content
 * with fastjson and reads the ext object's cardType, card and order ids and clientActions.
 * createAction turns each supported action into a styled IMTextView whose enabled state comes from
 * ext's buttonsDisable flag and the message's cached holder state. A click logs an event, then
 * posts a self-help event, sends a message or posts an order-change event, or opens an order or
 * invoice picker. The view registers on the event bus when constructed, and disableButtons greys
 * the row and writes buttonsDisable back into the stored message, both after a sent choice and
 * when a matching invoice-selected event arrives.
 */
package ctrip.android.imkit.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.bus.Bus;
import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.manager.SelfCardManager;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.viewmodel.IMSelfActionState;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.ActionChatSelfHelpEvent;
import ctrip.android.imkit.viewmodel.events.ActionInvoiceSelectedEvent;
import ctrip.android.imkit.viewmodel.events.ActionOrderChangeEvent;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.implus.ai.AIOrderInfo;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.kit.widget.IMTextView;
import ctrip.android.view.h5.plugin.H5BusinessJob;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class ChatUserSelfCardBtnsView extends LinearLayout {

    private static final  String TAG = "ChatUserSelfCardBtnsView";
    /**
     * Action type codes that createAction will render; items of any other type are skipped without
     * using a button slot, because index only advances when createAction returns a view.
     */
    private final static List<Integer> supportActions = Arrays.asList(1, 2);
    /**
     * Cap on how many buttons initBtns adds; with a cap of 2 and three supported items, the third
     * is never created.
     */
    private static int maxButtons = 2;
    /**
     * Width in pixels given to the row, which createAction splits between buttons; zero or less
     * falls back to a fixed width per button.
     */
    private int holderWidth;
    private Context mContext;
    private ImkitChatMessage baseMessage;
    private ChatDetailContact.IPresenter presenter;
    private IMCustomMessage baseMessageContent;
    private JSONObject contentJson;
    private JSONObject extJson;
    /**
     * The content's top-level action string, sent as the message action and logged as actionCode
     * on click.
     */
    private String msgAction;
    private int cardType;
    private String cardId;
    private String cardOrderID;
    /**
     * Order id and name carried into order-change events; they are set only for cardType 3 and
     * cleared to empty strings otherwise.
     */
    private String currentOrderId;
    private String currentOrderName;

    public ChatUserSelfCardBtnsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChatUserSelfCardBtnsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every construction registers this view on the event bus, so onEvent receives
     * invoice-selected events until unregisterEvent is called.
     */
    private void init(Context context) {
        this.mContext = context;
        registerEvent();
        LogUtil.d(TAG, "init registerEvent");
    }

    public void registerEvent() {
        EventBusManager.register(this);
    }

    public void unregisterEvent() {
        EventBusManager.unregister(this);
    }

    /**
     * Stores the inputs, then parses the content and rebuilds the button row. The fields are
     * assigned before the null checks, so later clicks and disableButtons work on whatever was
     * passed. If the content or ext parses to null, visibility and children are left as they were;
     * only a missing or empty clientActions hides the row.
     */
    public void initBtns(ChatDetailContact.IPresenter presenter, ImkitChatMessage baseMessage, IMCustomMessage baseMessageContent, int maxWidth) {
        this.holderWidth = maxWidth;
        this.baseMessage = baseMessage;
        this.baseMessageContent = baseMessageContent;
        this.presenter = presenter;
        if (baseMessageContent != null && baseMessage != null) {

            contentJson = JSONObject.parseObject(baseMessageContent.getContent());
            if (contentJson != null) {
                msgAction = contentJson.getString("action");
                extJson = contentJson.getJSONObject("ext");
                if (extJson != null) {
                    cardType = extJson.getIntValue("cardType");
                    cardId = extJson.getString("cardId");
                    cardOrderID = extJson.getString("orderId");
                    // For an order card (cardType 3) the current order id prefers cardId and falls
                    // back to orderId when cardId is null or empty, e.g. cardId "" with orderId
                    // "A1" gives "A1".
                    if (cardType == 3) {
                        currentOrderId = TextUtils.isEmpty(cardId) ? cardOrderID : cardId;
                        currentOrderName = extJson.getString("orderName");
                    } else {
                        currentOrderId = "";
                        currentOrderName = "";
                    }
                    JSONArray actions = extJson.getJSONArray("clientActions");
                    if (actions != null && actions.size() > 0) {
                        setVisibility(View.VISIBLE);
                        // Clears the buttons from any earlier call, so binding again does not
                        // stack a second row.
                        removeAllViews();
                        int len = actions.size();
                        // Several items are centred as a group, while a single item sits at the
                        // start and is centred only vertically. The count here includes
                        // unsupported items.
                        setGravity(len > 1 ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
                        int index = 0;
                        // i walks every item while index counts the buttons actually added, so
                        // null or unsupported items don't use up the cap, and index doubles as the
                        // button's position.
                        for (int i = 0; i < len && index < maxButtons; i++) {
                            JSONObject actionItem = actions.getJSONObject(i);
                            if (actionItem != null) {
                                IMTextView action = createAction(extJson, actionItem, index, len);
                                if (action != null) {
                                    addView(action);
                                    index++;
                                }
                            }
                        }
                    } else {
                        setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Binds the buttons of an order card (CBZ04-style) whose content and ext the caller has
     * already parsed. Returns whether the button row shows.
     */
    public boolean initViewFromCard04(ChatDetailContact.IPresenter presenter, ImkitChatMessage baseMessage, IMCustomMessage baseMessageContent,
                                      JSONObject contentJson, JSONObject extJson, int maxWidth) {
        // The parsed objects passed in only gate the call; initBtns parses baseMessageContent
        // again itself.
        if (contentJson == null || extJson == null) {
            setVisibility(View.GONE);
            return false;
        }
        initBtns(presenter, baseMessage, baseMessageContent, maxWidth);
        // Reports the visibility after binding, which also stays true if the view was already
        // visible and initBtns returned early.
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Builds one button for an action item, or returns null when its type is not in
     * supportActions. position is the button's slot among those added, and sum is the total item
     * count; together they set the width, the left margin and which cached state applies.
     */
    private IMTextView createAction(final JSONObject ext, final JSONObject actionItem, final int position, int sum) {
        IMTextView action = null;
        if (actionItem != null) {
            final int actionType = actionItem.getIntValue("type");
            if (supportActions == null || supportActions.contains(new Integer(actionType))) {
                int uiType = actionItem.getIntValue("uiType");
                String actionTitle = actionItem.getString("actionTitle");
                boolean buttonsDisable = ext.getBooleanValue("buttonsDisable");
                action = new IMTextView(mContext);
                action.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                // uiType 1 gets the solid style with white text; any other value, including a
                // missing one, gets the outlined blue style.
                if (uiType == 1) {
                    action.setTextColor(mContext.getResources().getColor(R.color.chat_color_ffffff));
                    action.setBackgroundResource(R.drawable.imkit_new_common_button_solid);
                } else {
                    action.setTextColor(mContext.getResources().getColor(R.color.imkit_new_msg_main_blue));
                    action.setBackgroundResource(R.drawable.imkit_new_common_button_stroke);
                }
                action.setGravity(Gravity.CENTER);
                // A lone item is 110dp wide; otherwise each button takes an equal share of
                // holderWidth less 20dp, e.g. holderWidth 600px, sum 2 and 20dp being 40px give
                // 600 / 2 - 40 = 260px. When holderWidth is unknown each button is 90dp.
                int actionWidth = sum == 1 ? DensityUtils.dp2px(mContext, 110) : (holderWidth > 0 ? holderWidth / sum - DensityUtils.dp2px(mContext, 20) : DensityUtils.dp2px(mContext, 90));
                LinearLayout.LayoutParams btnlp = new LinearLayout.LayoutParams(actionWidth, DensityUtils.dp2px(mContext, 30));
                // Only buttons after the first get a 10dp left margin.
                if (position > 0) {
                    btnlp.setMargins(DensityUtils.dp2px(mContext, 10), 0, 0, 0);
                }
                action.setLayoutParams(btnlp);
                action.setText(actionTitle);
                // A positive action_code takes precedence over the type-based behaviour on click;
                // a missing value reads as 0.
                final int actionCode = actionItem.getIntValue("action_code");

                boolean bDisabled;
                // The message's holder status cache is looked up by position. When it holds an
                // IMSelfActionState, the button is disabled if that state is not enabled or ext
                // sets buttonsDisable, and its clickability follows the state. Without such an
                // entry only buttonsDisable decides.
                if (baseMessage.currentHolderStatusCache != null) {
                    Object stateObj = baseMessage.currentHolderStatusCache.get(position);
                    if (stateObj != null && stateObj instanceof IMSelfActionState) {
                        IMSelfActionState state = (IMSelfActionState) stateObj;
                        bDisabled = !(state.isEnable() && !buttonsDisable);
                        action.setClickable(state.isClickable());
                    } else {
                        bDisabled = buttonsDisable;
                    }
                } else {
                    bDisabled = buttonsDisable;
                }
                // A disabled button is greyed and gets no click listener at all.
                if (bDisabled) {
                    //灰色显示
                    action.setEnabled(false, mContext.getResources().getColor(R.color.imkit_new_sub_desc_text));
                } else {
                    action.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ubt
                            Map<String, Object> params = new HashMap<>();
                            // The content's action string is logged under actionCode; the item's
                            // action_code is not logged.
                            params.put("actionCode", msgAction);
                            params.put("buttonType", actionType);
                            params.put("bizType", baseMessage.getBizType());
                            IMActionLogUtil.logCode("c_implus_card_button", params);
                            // Precedence on click: a positive action_code posts a self-help event
                            // on the UI thread; otherwise type 1 sends the card as a message and
                            // type 2 opens a picker.
                            if (actionCode > 0) {
                                EventBusManager.postOnUiThread(new ActionChatSelfHelpEvent(actionCode, ChatUserSelfCardBtnsView.this, baseMessage));
                            } else if (actionType == 1) {
                                try {
                                    // Copies ext into an org.json object, drops the button list
                                    // and adds a title for the card type, so the sent message
                                    // carries the card data without its buttons.
                                    org.json.JSONObject msgExt = new org.json.JSONObject(ext.toString());
                                    msgExt.remove("clientActions");
                                    msgExt.put("title", SelfCardManager.getCardTitle(cardType));
                                    // Order cards go out as an order-change event for the current
                                    // order; other card types are sent directly through the
                                    // presenter.
                                    if (cardType == 3) {
                                        postChangeOrderEvent(SelfCardManager.getCardMsgTitle(cardType), msgAction, msgExt, currentOrderId, currentOrderName);
                                    } else {
                                        presenter.sendCustomMessage(SelfCardManager.getCardMsgTitle(cardType), msgAction, msgExt);
                                    }
                                    // Runs only if building and sending did not throw. It greys
                                    // the row and stores buttonsDisable, so a later rebind of this
                                    // message also shows the buttons disabled.
                                    disableButtons();
                                } catch (Exception e) {
                                    // Any JSON or send failure is only printed, and the buttons
                                    // stay enabled.
                                    e.printStackTrace();
                                }
                            } else if (actionType == 2) {
                                // Type 2 branches on card type: 3 opens the order list, 1 opens
                                // the invoice list for this card, partner, order and message, and
                                // 2 calls ChatH5Util.openUrl; other types do nothing.
                                switch (cardType) {
                                    case 3:
                                        popOrderList();
                                        break;
                                    case 1:
                                        SelfCardManager.popInvoiceList(mContext, cardId, baseMessage.getPartnerJId(), cardOrderID, baseMessage.getMessageId());
                                        break;
                                    case 2:
                                        ChatH5Util.openUrl(mContext, "");
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    });
                }
            }
        }
        return action;
    }

    /**
     * Greys every IMTextView child, then sets ext's buttonsDisable to true, writes the content
     * back into the message and updates its stored extension, so a later initBtns on the same
     * message builds the row disabled. With no children nothing happens, including the save. It
     * depends on initBtns having parsed contentJson and extJson first.
     */
    public void disableButtons() {
        if (getChildCount() > 0) {
            final int len = getChildCount();
            for (int i = 0; i < len; i++) {
                final View v = getChildAt(i);
                if (v != null && v instanceof IMTextView) {
                    ((IMTextView) v).setEnabled(false, mContext.getResources().getColor(R.color.imkit_new_sub_desc_text));
                }
            }
            extJson.put("buttonsDisable", true);
            contentJson.put("ext", extJson);
            baseMessageContent.setContent(contentJson.toString());
            baseMessage.setContent(baseMessageContent);
            CTChatMessageDbStore.instance().updateMsgExtendForConversationAndMsgId(baseMessage);
        }
    }


    /**
     * Opens the order list for this business type and card in a hybrid modal through Bus, passing
     * a height of 0.7; the listener handles the order the user picks.
     */
    private void popOrderList() {
        try {
            org.json.JSONObject param = new org.json.JSONObject();
            // The business type string is converted to an int with 0 as the fallback passed to
            // StringUtil.toInt.
            String url = SelfCardManager.getOrderUrl(StringUtil.toInt(baseMessage.getBizType(), 0), this.cardId);
            param.put("url", url);
            param.put("height", 0.7);
            Bus.callData(mContext, "myctrip/openHybridModal", new Object[]{param, new H5BusinessJob.BusinessResultListener() {
                @Override
                public void businessResult(H5BusinessJob.eBusinessResultCode resultCode, org.json.JSONObject resultObject, String errorInfo) {
                    // Only a success code with a non-null result acts; any other outcome changes
                    // nothing and the buttons stay enabled.
                    if (resultCode == H5BusinessJob.eBusinessResultCode.BusinessResultCode_Sucess && resultObject != null) {
                        //处理订单列表回调
                        String orderName = resultObject.optString("orderName");
                        String orderId = resultObject.optString("orderId");
                        Object itemsData = resultObject.opt("itemsData");
                        // With no order name in the result, a StringBuilder is passed to
                        // getMsgExtFromCallback and its text later becomes the event title; with a
                        // name, null is passed and the name is used directly.
                        StringBuilder sHitCachePkg = TextUtils.isEmpty(orderName)?new StringBuilder():null;
                        org.json.JSONObject msgExt = SelfCardManager.getMsgExtFromCallback(null, itemsData, 3, orderId, orderName,sHitCachePkg);
                        // The row is disabled before the order-change event is posted.
                        disableButtons();
                        boolean isNewCard = TextUtils.isEmpty(orderName);
                        // The title is the returned order name when present, otherwise the
                        // builder's text, or an empty string if there was no builder.
                        postChangeOrderEvent(SelfCardManager.getCardMsgTitle(3), "CARD04", msgExt, orderId,
                                isNewCard?(sHitCachePkg!=null?sHitCachePkg.toString():""):orderName);
                    }
                }
            }});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disables the buttons when an invoice selection names this view's chat partner and message
     * id, compared case-insensitively. Events for other messages, or events that arrive before
     * initBtns sets baseMessage, are ignored.
     */
    @Subscribe
    public void onEvent(ActionInvoiceSelectedEvent event) {
        if (event != null && baseMessage != null && StringUtil.equalsIgnoreCase(event.chatId, baseMessage.getPartnerJId()) && StringUtil.equalsIgnoreCase(event.msgId, baseMessage.getMessageId())) {
            disableButtons();
        }
    }

    /**
     * Builds an AIOrderInfo flagged as new, with the given id and title, attaches the message
     * title, action and ext to send, and posts it for this message's chat partner.
     */
    private void postChangeOrderEvent(String newOrderMsgTitle, String newOrderMsgAction, org.json.JSONObject newOrderMsgExt, String orderID, String title) {
        AIOrderInfo orderInfo = new AIOrderInfo();
        orderInfo.orderID = orderID;
        orderInfo.title = title;
        orderInfo.newOrder = true;
        ActionOrderChangeEvent event = new ActionOrderChangeEvent(orderInfo, baseMessage.getPartnerJId(), 0);
        event.newOrderMsgTitle = newOrderMsgTitle;
        event.newOrderMsgAction = newOrderMsgAction;
        event.newOrderMsgExt = newOrderMsgExt;
        EventBusManager.post(event);
    }
}
