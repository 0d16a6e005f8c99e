/*
 * Binds a custom IM message that carries an order to a card view. The message content is parsed as
 * JSON, and its "ext" object becomes an OrderMessage whose fields fill the title, styled price,
 * status, date or product image, business type and ID views. The constructor looks up each view
 * once, sends card taps to this holder and sends long presses to the inherited pop-window
 * listener. onClick posts an OrderMessageClickEvent with the orderDetail stored by the most recent
 * bind that parsed, so setData needs to run before a tap means anything. isSelf picks the left or
 * right layout, and the long-press menu offers delete only.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.manager.EventBusManager;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.OrderMessageClickEvent;
import ctrip.android.imkit.implus.OrderMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatUserOrderMessageHolder extends BaseChatUserMessageHolder<IMCustomMessage>  {

    private View orderCard;
    private TextView orderTitle;
    private TextView orderDate;
    private TextView orderPrice;
    private TextView orderStatus;
    private TextView orderTypeBU;
    private TextView orderID;
    private ImageView orderImg;
    private ImageView orderTypeImg;
    /**
     * Recomputed on each bind that yields an order. It is true when the product image URL is
     * non-empty, which picks the image-and-count branch over the date branch.
     */
    private boolean needOrderImg=false;
    /**
     * Order parsed by the latest successful bind. onClick reads it later to build the click event.
     */
    private OrderMessage orderDetail;
    private IMCustomMessage messageContent;

    public ChatUserOrderMessageHolder(Context context, boolean isSelfMessage) {
        super(context,isSelfMessage);
        orderCard =  itemView.findViewById(R.id.order_layout);
        orderTitle =  itemView.findViewById(R.id.order_title);
        orderDate =  itemView.findViewById(R.id.order_date);
        orderPrice =  itemView.findViewById(R.id.order_price);
        orderStatus =  itemView.findViewById(R.id.order_status);
        orderTypeBU =  itemView.findViewById(R.id.order_type_bu);
        orderID =  itemView.findViewById(R.id.order_id);
        orderImg =  itemView.findViewById(R.id.order_img);
        orderTypeImg =  itemView.findViewById(R.id.order_type_img);

        // The holder handles card taps itself in onClick. Long presses go to the inherited
        // pop-window listener, which shows the actions from getPopActions.
        orderCard.setOnClickListener(this);
        orderCard.setOnLongClickListener(onPopWindowLongClickListener);

    }

    @Override
    public void setData(ImkitChatMessage message, IMCustomMessage content) {
        super.setData(message, content);
        // A null content skips all parsing and leaves every view showing whatever it showed
        // before.
        messageContent = content;

        if (messageContent != null) {
            String contentJson = this.messageContent.getContent();
            JSONObject contentObj = null;
            try {
                // Content that is not valid JSON throws here, and the method returns before any
                // view is updated. A missing "ext" key gives null, which is passed to
                // OrderMessage.parseJson as is.
                contentObj = new JSONObject(contentJson);
                JSONObject ext = contentObj.optJSONObject("ext");
                orderDetail = OrderMessage.parseJson(ext);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            // The views are filled only when parsing produced an order. Otherwise they keep their
            // earlier text.
            if (orderDetail != null) {
                // 判断是否需要显示图片的 布局
                needOrderImg = !TextUtils.isEmpty(orderDetail.getOrderProductImgUrl());

                // 订单标题
                orderTitle.setText(orderDetail.getOrderTitle());

                // 订单价格
                SpannableString spannableString = new SpannableString(orderDetail.getOrderCurrency() + orderDetail.getOrderPrice());
                // The currency and price lengths give the span bounds. For example, currency "¥"
                // and price "128" give "¥128", with the 13-size style on [0,1) and the 16-size
                // style on [1,4). An empty currency gives a zero-length first span.
                int currencyLength = TextUtils.isEmpty(orderDetail.getOrderCurrency()) ? 0 : orderDetail.getOrderCurrency().length();
                int priceLength = TextUtils.isEmpty(orderDetail.getOrderPrice()) ? 0 : orderDetail.getOrderPrice().length();
                spannableString.setSpan(new TextAppearanceSpan(BaseContextUtil.getApplicationContext(), R.style.imkit_text_13_ff7d13), 0, currencyLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // Skipped for an empty price, so no zero-length span is added after the currency.
                if (priceLength > 0) {
                    spannableString.setSpan(new TextAppearanceSpan(BaseContextUtil.getApplicationContext(), R.style.imkit_text_16_ff7d13), currencyLength, currencyLength + priceLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                orderPrice.setText(spannableString);

                // 订单状态
                orderStatus.setText(orderDetail.getOrderStatus());

                // 有商品图片就显示图片和件数，否则显示订单日期
                if (needOrderImg) {// 显示 图片, 显示 共**件
                    orderImg.setVisibility(View.VISIBLE);
                    IMImageLoaderUtil.displayCommonImg(orderDetail.getOrderProductImgUrl(), orderImg);
                    // The product count goes into the text as is, so a count of 3 shows "共3件".
                    String orderNum = String.format("共%s件", orderDetail.getOrderProductNum());
                    orderDate.setText(orderNum);
                } else {// 订单日期,  赋值
                    orderImg.setVisibility(View.GONE);
                    String date = orderDetail.getOrderDate();
                    // When the date is empty, the order description is shown in the same view
                    // instead.
                    if (TextUtils.isEmpty(date)) {
                        date = orderDetail.getOrderDescription();
                    }
                    orderDate.setText(date);
                }

                // 业务类型
                orderTypeBU.setText(orderDetail.getOrderBizTypeCN() + "订单");
                // 订单ID
                orderID.setText(orderDetail.getOrderID());
            }
        }
    }

    @Override
    public void onClick(View v){
        if(v != null) {
            // Only taps on the order card post the event, carrying the last bound order and the
            // message side. The base handling runs afterwards for every view.
            if (v.equals(orderCard)) {
                EventBusManager.post(new OrderMessageClickEvent(orderDetail,isSelf));
            }
        }
        super.onClick(v);
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        // Delete is the only action offered on a long press.
        return Arrays.asList(
                ChatMessageManager.PopActions.DELETE
        );
    }

    @Override
    protected int contentResId() {
        // Own messages use the right-side order layout and others the left.
        return isSelf ? R.layout.imkit_chat_item_order_right: R.layout.imkit_chat_item_order_left ;
    }
}
