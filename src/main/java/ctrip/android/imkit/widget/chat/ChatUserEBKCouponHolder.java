/*
 * Renders a coupon card from a custom chat message. setData clears the row container, parses the
 * content's "ext" object, shows the card title with its divider, and inflates one row per
 * promotionList entry, up to four. Each row shows the amount with a smaller currency prefix, the
 * use condition, title and description, and on click opens its own jump URL and logs its promotion
 * id. Row height and margin are static, converted from dp once and shared by every instance.
 * sendReceive posts a receive-coupon request, and on response codes 0 or 111 receivedCoupon marks
 * the row received, appends its id to recIDList in the message content, and saves the message.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.manager.CouponAPIManager;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.widget.IMTextView;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatUserEBKCouponHolder extends BaseChatUserMessageHolder<IMCustomMessage> {


    private View holderView;    // 长按事件
    private LinearLayout llCoupons;
    private IMTextView tvTitle;
    private View divider;

    private LayoutInflater mInflater;
    private Context mContext;

    private JSONObject contentJson;
    private JSONObject extJson;

    /**
     * Static, so both are converted once by whichever holder binds first and then shared; 0 means
     * not yet converted. For example, 65 dp becomes 195 px at density 3.
     */
    private static int couponHeight = 0;  // 每个单独优惠券的高度
    private static int couponMargin = 0;

    public ChatUserEBKCouponHolder(Context context, boolean isSender) {
        super(context, isSender);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        holderView = itemView.findViewById(R.id.ebk_coupon_layout);
        tvTitle = itemView.findViewById(R.id.coupon_title);
        divider = itemView.findViewById(R.id.coupon_divider);
        llCoupons = itemView.findViewById(R.id.coupon_list);
        holderView.setOnLongClickListener(onPopWindowLongClickListener);
    }


    @Override
    public void setData(ImkitChatMessage message, IMCustomMessage baseMessageContent) {
        super.setData(message, baseMessageContent);

        if (couponHeight == 0) {
            couponHeight = DensityUtils.dp2px(mContext, 65);
        }
        if (couponMargin == 0) {
            couponMargin = DensityUtils.dp2px(mContext, 6);
        }

        // Cleared before parsing, so a recycled holder never shows the previous message's title
        // and coupons, even when the new content is empty or invalid.
        llCoupons.removeAllViews();
        divider.setVisibility(View.GONE);
        tvTitle.setVisibility(View.GONE);

        if (this.baseMessageContent != null) {
            // Nulled before parsing, so an exception or early return leaves no stale JSON for
            // receivedCoupon to write back.
            contentJson = null;
            extJson = null;
            try {
                String content = this.baseMessageContent.getContent();
                if (TextUtils.isEmpty(content)) {
                    return;
                }

                contentJson = JSONObject.parseObject(content);
                if (contentJson == null) {
                    return;
                }

                extJson = contentJson.getJSONObject("ext");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (extJson == null) return;

            // The impression trace is sent once per message, tracked by server and local id on the
            // presenter's view, and carries no coupon id.
            if (!presenter.getView().isEBKCardMsgShown(message.getMessageId(), message.getLocalId())) {
                presenter.getView().markEBKCardMsgShown(message.getMessageId(), message.getLocalId());
                logCard(true, "o_implus_coupon", message, null);
            }

            /*************** 卡片标题 *******************/
            JSONArray couponIds = extJson.getJSONArray("recIDList");
            String cardTitle = extJson.getString("cardTitle");
            // Divider and title are shown or hidden together.
            if (TextUtils.isEmpty(cardTitle)) {
                divider.setVisibility(View.GONE);
                tvTitle.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(cardTitle);
            }


            /*************** 优惠券 *******************/
            JSONArray promotionList = extJson.getJSONArray("promotionList");
            int promotionCount = promotionList != null ? promotionList.size() : 0;
            // Only the first four promotions become rows: six entries give four rows, and a
            // missing list gives none.
            for (int i = 0; i < promotionCount && i < 4; i++) {
                View couponItem = createCoupon(promotionList.getJSONObject(i), couponIds);
                if (couponItem != null) {
                    llCoupons.addView(couponItem);
                }
            }
        }
    }


    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        return Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }


    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_ebk_coupon_right : R.layout.imkit_chat_item_ebk_coupon_left;
    }


    /********************** 创建优惠礼包 ***************************/
    private View createCoupon(JSONObject coupon, JSONArray couponIds) {

        // Returns null only when no inflater is set, and the caller skips null rows. Missing
        // fields read as null.
        View couponView = null;
        if (mInflater != null) {
            String deductionAmount = coupon.getString("deductionAmount");
            final String useCondition = coupon.getString("useCondition");
            String promotionTitle = coupon.getString("promotionTitle");
            String promotionDesp = coupon.getString("promotionDesp");
            final String currency = coupon.getString("currency");
            // With an empty currency and amount "50", the text is "¥ 50" and its first two
            // characters are sized to 13 dp. With currency "USD" it is "USD 50", and four
            // characters are sized.
            final String currencyN = TextUtils.isEmpty(currency) ? "\u00a5 " : currency + " ";
            final String promotionId = coupon.getString("promotionId");

            JSONObject jumpJson = coupon.getJSONObject("jumpUrl");
            final String jumpUrl = jumpJson != null ? jumpJson.getString("app") : "";
            // Inflated without a parent, so the layout root's own params are not applied. They are
            // replaced here with full width, the static height and the top margin.
            couponView = mInflater.inflate(R.layout.imkit_chat_item_ebk_coupon, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    couponHeight);
            lp.topMargin = couponMargin;
            couponView.setLayoutParams(lp);

            IMTextView tvCredit = couponView.findViewById(R.id.coupon_credit);
            IMTextView tvUseCondition = couponView.findViewById(R.id.coupon_condition);
            IMTextView tvCreditTitle = couponView.findViewById(R.id.coupon_credit_title);
            IMTextView tvCreditDesc = couponView.findViewById(R.id.coupon_credit_desc);

            SpannableString amount = new SpannableString(currencyN + deductionAmount);
            amount.setSpan(new AbsoluteSizeSpan(DensityUtils.dp2px(mContext, 13)), 0, currencyN.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvCredit.setText(amount);
            tvUseCondition.setText(useCondition);
            tvCreditTitle.setText(promotionTitle);
            tvCreditDesc.setText(promotionDesp);

            // URL and promotion id are captured per row, so each row opens and logs its own coupon
            // against baseMessage, the currently bound message.
            couponView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChatH5Util.openUrl(mContext, jumpUrl, null);
                    logCard(false, "c_implus_coupon", baseMessage, promotionId);
                }
            });
        }
        return couponView;
    }


    /********************** 接收优惠券 ***************************/
    private void sendReceive(final View view, String _couponId, String _batchId, String recCount, String limitAmount) {
        // Parses the string arguments before building the request. An unparsable coupon id aborts
        // with no request sent. An unparsable batch id or limit amount becomes null, and an
        // unparsable receive count becomes 0.
        Integer couponId, batchId;
        try {
            couponId = Integer.valueOf(_couponId);
        } catch (NumberFormatException e) {
            couponId = null;
            return;
        }

        try {
            batchId = Integer.valueOf(_batchId);
        } catch (NumberFormatException e) {
            batchId = null;
        }

        Integer batchRecCount;
        try {
            batchRecCount = Integer.valueOf(recCount);
        } catch (NumberFormatException e) {
            batchRecCount = new Integer(0);
        }

        BigDecimal minLimitAmount;
        try {
            Double limit = Double.valueOf(limitAmount);
            minLimitAmount = new BigDecimal(limit);
        } catch (NumberFormatException e) {
            minLimitAmount = null;
        }

        final CouponAPIManager.ReceiveCouponRequest request = new CouponAPIManager.ReceiveCouponRequest(couponId, batchId, batchRecCount, minLimitAmount);
        IMHttpClientManager.instance().sendRequest(request, CouponAPIManager.ReceiveCouponResponse.class,
                new IMResultCallBack() {
                    @Override
                    public void onResult(IMResultCallBack.ErrorCode errorCode, Object responseObj, Exception exception) {
                        handleReceiveResult(errorCode, (CouponAPIManager.ReceiveCouponResponse) responseObj, exception);
                    }

                    public void handleReceiveResult(IMResultCallBack.ErrorCode errorCode, CouponAPIManager.ReceiveCouponResponse responseModel, Exception exception) {
                        // Only a successful call with a response body counts. Codes 0 and 111 mark
                        // the row received, and any non-empty server message is toasted whatever
                        // the code. Otherwise the generic error toast shows.
                        if (errorCode == IMResultCallBack.ErrorCode.SUCCESS && responseModel != null) {
                            if (responseModel.code == 0 || responseModel.code == 111) {
                                receivedCoupon(view, _couponId, true);
                            }

                            if (!TextUtils.isEmpty(responseModel.message)) {
                                ChatCommonUtil.showToast(responseModel.message);
                            }
                        } else {
                            ChatCommonUtil.showCommonErrorToast();
                        }
                    }
                });
    }

    /**
     * Greys the row, disables clicks and shows the received badge; a null view or empty id does
     * nothing. With isClick and both JSON objects present, the id is appended to recIDList
     * (created if missing, appended again even if already listed). The list is then written back
     * into the message content and persisted through CTChatMessageDbStore with baseMessage.
     */
    private void receivedCoupon(View view, String couponId, boolean isClick) {
        if (view == null || TextUtils.isEmpty(couponId)) return;
        // 显示已领取
        view.setClickable(false);
        view.setBackgroundResource(R.drawable.imkit_ebk_coupon_receive_bg);
        view.findViewById(R.id.coupon_credit_layout).setBackgroundResource(R.drawable.imkit_ebk_coupon_credit_received_bg);
        view.findViewById(R.id.coupon_received).setVisibility(View.VISIBLE);

        if (isClick && extJson != null && contentJson != null) {
            JSONArray couponIds = extJson.getJSONArray("recIDList");
            if (couponIds == null) {
                couponIds = new JSONArray();
            }

            couponIds.add(couponId);
            extJson.put("recIDList", couponIds);
            contentJson.put("ext", extJson);
            baseMessageContent.setContent(contentJson.toString());

            CTChatMessageDbStore.instance().updateMsgExtendForConversationAndMsgId(baseMessage);
        }
    }

    /**
     * Runs on the network thread. The map carries msg_id, groupid, sessionid and the supplier id
     * as masterhotelid, plus couponid only for non-trace events. Trace events go to logTrace,
     * others to logCode.
     */
    private void logCard(final boolean isTrace, final String EVENT_CODE, final ImkitChatMessage message, final String couponId) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<>();
                map.put("msg_id", message.getMessageId());
                map.put("groupid", message.getPartnerJId());
                map.put("sessionid", presenter.getSessionId());
                map.put("masterhotelid", presenter.getView().getSupplierId());
                if (!isTrace) {
                    map.put("couponid", couponId);
                }

                if (isTrace) {
                    IMActionLogUtil.logTrace(EVENT_CODE, map);
                } else {
                    IMActionLogUtil.logCode(EVENT_CODE, map);
                }

            }
        });
    }
}
