/*
 * Displays an order card with a title, description, status, price and business icon, built from an
 * "orderInfo" JSON string nested in the message's "ext" object, with an optional row of action
 * buttons. When setData cannot read the order info, it blanks the card, restores the holder's own
 * click handler and hides the buttons. Otherwise it fills the views and installs a listener that
 * logs the click and opens the order URL. The button view then reports whether it is visible, and
 * that sets the card's bottom padding. The button view's events are registered on attach and
 * unregistered on detach and on release.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.IMLogWriterUtil;
import ctrip.android.imkit.utils.IMViewUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.widget.ChatUserSelfCardBtnsView;
import ctrip.android.imlib.sdk.implus.ai.AIOrderInfo;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.List;

/**
 * 新订单卡片消息，可附带操作按钮
 */
public class ChatUserOrderNewMsgHolder extends BaseChatUserMessageHolder<IMCustomMessage> {

    private View orderCard;
    private IMTextView orderTitle, orderDesc, orderPrice, orderStatus;
    private ImageView orderBU;

    private JSONObject contentJson, extJson;
    private IMCustomMessage messageContent;
    private ChatUserSelfCardBtnsView actionsLayout;
    private String msgAction;

    public ChatUserOrderNewMsgHolder(Context context, boolean self) {
        super(context, self);
        actionsLayout = itemView.findViewById(R.id.notify_actions);
        actionsLayout.setClickable(true);
        orderCard = itemView.findViewById(R.id.order_layout);
        orderTitle = itemView.findViewById(R.id.order_title);
        orderDesc = itemView.findViewById(R.id.order_subtitle1);
        orderPrice = itemView.findViewById(R.id.order_price);
        orderStatus = itemView.findViewById(R.id.order_status);
        orderBU = itemView.findViewById(R.id.order_bu);
        // This listener is used whenever the bound message has no order info; a bind with order
        // info replaces it with the one set in setData.
        orderCard.setOnClickListener(this);
        orderCard.setOnLongClickListener(onPopWindowLongClickListener);
        setupHolderWidth(orderCard, true);
    }

    @Override
    public void setData(ImkitChatMessage message, IMCustomMessage messageContent) {
        super.setData(message, messageContent);
        this.messageContent = messageContent;
        setupHolderWidth(orderCard, false);
        if (this.messageContent == null)
            return;
        AIOrderInfo orderInfo = null;
        // Any failure in this chain lands in the catch with orderInfo still null, and the card is
        // then blanked below. That includes unparseable content, a missing "ext" (a
        // NullPointerException) and a malformed order string.
        try {
            contentJson = JSONObject.parseObject(messageContent.getContent());
            extJson = contentJson.getJSONObject("ext");
            String orderInfoStr = extJson.getString("orderInfo");
            orderInfo = JSON.parseObject(orderInfoStr, AIOrderInfo.class);
            // Read last, so it is only refreshed when the order info parsed, which is also the
            // only case where the click listener that logs it is installed.
            msgAction = contentJson.getString("action");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (orderInfo == null) {
            orderTitle.setText("");
            orderDesc.setText("");
            orderStatus.setText("");
            orderPrice.setText("");
            orderBU.setImageDrawable(null);
            // Puts the holder back as the listener, replacing a per-order listener from an earlier
            // bind, so a tap on a blank card cannot open a previous message's order URL.
            orderCard.setOnClickListener(this);
            actionsLayout.setVisibility(View.GONE);
            return;
        }
        // Held in a final local so the anonymous listener below captures this bind's URL rather
        // than a field that a later bind would overwrite.
        final String jumpUrl = orderInfo.orderActionUrl;
        final String title = orderInfo.title;
        orderTitle.setText(title);
        orderDesc.setText(orderInfo.getDesc());
        String status = orderInfo.status;
        IMViewUtil.setText(orderStatus, status, true);
        String price = orderInfo.getPrice();
        IMViewUtil.setText(orderPrice, price, true);
        IMImageLoaderUtil.displayCommonImg(orderInfo.iconUrl, orderBU);

        // A new listener is created on every bind. It captures jumpUrl and the message parameter,
        // and passes -1 as the position to the click log before opening the URL.
        orderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IMLogWriterUtil.logOrderClick(presenter, msgAction, -1, message.getMessageId());
                ChatH5Util.openUrl(baseContext, jumpUrl);
            }
        });

        // The button view builds itself from the message and both JSON objects, sized to the small
        // content width, and returns whether it ended up visible.
        boolean btnViewVisible = actionsLayout.initViewFromCard04(presenter, message, messageContent, contentJson, extJson, getSmallContentWidth());
        // no bottom padding when the action buttons are shown
        int paddingBottom = !btnViewVisible ? DensityUtils.getPxForRes(R.dimen.imkit_new_msg_vertical_padding) : 0;
        // Set on every bind because a recycled holder may still carry the bottom padding from the
        // other case. Left, right and top always use the fixed dimensions.
        orderCard.setPadding(DensityUtils.getPxForRes(R.dimen.imkit_new_msg_horizontal_padding), DensityUtils.getPxForRes(R.dimen.imkit_new_msg_vertical_padding),
                DensityUtils.getPxForRes(R.dimen.imkit_new_msg_horizontal_padding), paddingBottom);
    }

    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_order_new_right : R.layout.imkit_chat_item_order_new_left;
    }

    @Override
    public void onViewDetachedFromWindow() {
        // Null-checked since findViewById can return null if the chosen layout lacks the view.
        if (actionsLayout != null)
            actionsLayout.unregisterEvent();
        super.onViewDetachedFromWindow();
    }

    @Override
    public void onViewAttachedToWindow() {
        // Pairs with the unregister calls on detach and release, so a holder that scrolls back
        // into view registers again.
        if (actionsLayout != null)
            actionsLayout.registerEvent();
        super.onViewAttachedToWindow();
    }

    @Override
    public void onReleaseHolder() {
        if (actionsLayout != null)
            actionsLayout.unregisterEvent();
        super.onReleaseHolder();
    }

    @Override
    protected boolean needRecall() {
        return false;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        return Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }
}
