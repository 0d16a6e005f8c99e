/*
 * Shows an order-confirmation system message as a card with a product title, description, image
 * and detail text, a tap target that opens the order detail link, and a row of action buttons.
 * setData parses the message's ext JSON, logs one exposure event per message, fills the views and
 * rebuilds the buttons. Each button's type sets what a tap does: open a URL, place a call, or send
 * a service request. Every tap is logged with that type.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.IMViewUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.implus.ai.AICommonAPI;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.widget.IMTextView;

import java.util.HashMap;
import java.util.Map;

/**
 * desc: 有客服对话场景的一种卡片形式 —— 订单卡片
 */
public class ChatEBKOrderConfirmHolder extends BaseChatNoticeMessageHolder<IMCustomSysMessage> {
    private IMTextView tvOrderTitle;
    private IMTextView tvOrderDesc;
    private IMTextView tvProdTitle;
    private IMTextView tvProdDesc;
    private ImageView ivProdImg;
    private LinearLayout llActions;
    private View vOrder;
    private LayoutInflater mInflater;
    /**
     * Set on each bind so button clicks and logging use the message currently shown in this
     * recycled holder.
     */
    private ImkitChatMessage chatMessage;
    /**
     * Read by the order-area click listener only when it fires, so it always reflects the latest
     * bind.
     */
    private String orderDetailUrl;

    public ChatEBKOrderConfirmHolder(Context context) {
        super(context,R.layout.imkit_chat_item_ebk_order_confirm);
        mInflater = LayoutInflater.from(context);
        vOrder = itemView.findViewById(R.id.order_layout);
        tvOrderTitle = itemView.findViewById(R.id.order_title);
        tvOrderDesc = itemView.findViewById(R.id.order_desc);
        tvProdTitle = itemView.findViewById(R.id.prod_title);
        tvProdDesc = itemView.findViewById(R.id.prod_desc);
        ivProdImg = itemView.findViewById(R.id.prod_img);
        llActions = itemView.findViewById(R.id.order_actions);
    }

    @Override
    public void setData(ImkitChatMessage msgViewModel, IMCustomSysMessage message) {
        super.setData(msgViewModel, message);
        this.chatMessage = msgViewModel;
        // A null ext object leaves the views, listener and buttons from the previous binding
        // unchanged.
        JSONObject jsonObject = JSONObject.parseObject(message.getExt());
        if(jsonObject != null) {
            // The view tracks shown messages by server and local ID, so the exposure trace is sent
            // only the first time a message binds, not on every scroll-back.
            if (!presenter.getView().isEBKCardMsgShown(msgViewModel.getMessageId(), msgViewModel.getLocalId())) {
                presenter.getView().markEBKCardMsgShown(msgViewModel.getMessageId(), msgViewModel.getLocalId());
                logCard(true, "o_implus_order", msgViewModel, 0);
            }
            String orderTitle = jsonObject.getString("title");
            IMViewUtil.setText(tvProdTitle, orderTitle, true);
            String orderDesc = jsonObject.getString("desc");
            IMViewUtil.setText(tvProdDesc, orderDesc, true);
            String orderAsisstDesc = jsonObject.getString("detail");
            IMViewUtil.setText(tvOrderDesc, orderAsisstDesc, true);
            String orderImgUrl = jsonObject.getString("img");
            IMImageLoaderUtil.displayCommonImg(orderImgUrl, ivProdImg);
            JSONObject orderDetailUrlObj = jsonObject.getJSONObject("orderDetailUrl");
            // Reset before the lookup so a message without an orderDetailUrl object does not reuse
            // the previous message's link.
            orderDetailUrl = null;
            if(orderDetailUrlObj != null) {
                orderDetailUrl = orderDetailUrlObj.getString("app");
            }
            vOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatH5Util.openUrl(context, orderDetailUrl);
                }
            });
            JSONArray btnList = jsonObject.getJSONArray("btnList");
            // Cleared on every parsed bind so the buttons match only the current message's
            // btnList.
            llActions.removeAllViews();
            if(btnList != null && btnList.size() > 0) {
                for(int i = 0; i < btnList.size(); i++) {
                    JSONObject btn = btnList.getJSONObject(i);
                    IMTextView textView = createActionButton(btn, btnList.size());
                    if(textView != null) {
                        llActions.addView(textView);
                    }
                }
            }
        }
    }

    private IMTextView createActionButton(final JSONObject btn, int btnCount){
        if(btn == null) return null;
        // Buttons are 90 dp wide, or 115 dp when there are at most two, all 27 dp high with 8 dp
        // side margins; two buttons take 2 × (115 + 16) = 262 dp.
        int mDefaultWidth = DensityUtils.dp2px(context,90);
        if(btnCount<=2)mDefaultWidth=DensityUtils.dp2px(context,115);
        String btnTitle = btn.getString("btnTitle");
        final int type = btn.getIntValue("type");
        IMTextView textView = new IMTextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        textView.setTextColor(context.getResources().getColor(R.color.imkit_new_msg_main_blue));
        textView.setBackgroundResource(R.drawable.imkit_new_common_button_stroke);
        textView.setGravity(Gravity.CENTER);

        int mDefaultHeight = DensityUtils.dp2px(context,27);
        int leftMargin = DensityUtils.dp2px(context,8);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mDefaultWidth, mDefaultHeight);
        params.setMargins(leftMargin, 0, leftMargin, 0);
        textView.setLayoutParams(params);
        textView.setText(btnTitle);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processBtn(type, btn);
            }
        });
        return  textView;
    }

    /**
     * The click is logged with the button type before acting; types other than 1, 2 or 3, or a
     * missing info object, produce only the log entry.
     */
    private void processBtn(int type, JSONObject btn){
        if(btn != null) {
            logCard(false, "c_implus_order", chatMessage, type);
            if (type == 1) {
                JSONObject jumpInfo = btn.getJSONObject("jumpInfo");
                if (jumpInfo != null) {//URL
                    String url = jumpInfo.getString("app");
                    ChatH5Util.openUrl(context, url);
                }
            } else if (type == 2) {
                JSONObject phoneInfo = btn.getJSONObject("phoneInfo");
                if (phoneInfo != null) {//电话
                    String tel = phoneInfo.getString("tel");
                    if(!TextUtils.isEmpty(tel)) {
                        // The message IDs are passed along with the number, which is dialled only
                        // when non-empty.
                        Utils.makeCall(context, tel, chatMessage.getMessageId(), chatMessage.getLocalId());
                    }
                }
            } else if (type == 3) {
                JSONObject serviceInfo = btn.getJSONObject("serviceInfo");
                if (serviceInfo != null) {//SOA
                    String url = serviceInfo.getString("url");
                    String params = serviceInfo.getString("params");
                    processSOA(params, url);
                }
            }
        }
    }

    /**
     * Sends the service request asynchronously only when a URL is present; params are passed
     * through as the raw string from the button JSON.
     */
    private void processSOA(String params, String url){
        if (!TextUtils.isEmpty(url)) {
            AICommonAPI.AICommonRequest request = new AICommonAPI.AICommonRequest(url, params);
            IMHttpClientManager.instance().sendRequest(request, IMHttpResponse.class, new IMResultCallBack<IMHttpResponse>() {
                @Override
                public void onResult(ErrorCode errorCode, IMHttpResponse imHttpResponse, Exception exception) {
                    handleResponse(errorCode, imHttpResponse, exception);
                }

                // The response, error code and exception are passed here and nothing further is
                // done with them.
                public void handleResponse(ErrorCode errorCode, IMHttpResponse imHttpResponse, Exception exception) {
                }
            });
        }
    }

    /**
     * Both event kinds carry the message ID, partner ID and session ID; only click events, where
     * isTrace is false, add the button type as actiontype.
     */
    private void logCard(final boolean isTrace, final String actionCode, final ImkitChatMessage message, int actionType) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> keysMap = new HashMap<String, Object>();
                keysMap.put("msgid", message.getMessageId());
                keysMap.put("groupid", message.getPartnerJId());
                keysMap.put("sessionid", presenter.getSessionId());
                if (isTrace) {
                    IMActionLogUtil.logTrace(actionCode, keysMap);
                } else {
                    keysMap.put("actiontype", actionType);
                    IMActionLogUtil.logCode(actionCode, keysMap);
                }
            }
        });
    }
}
