/*
 * Shows a hotel recommendation chat message. setData parses the message JSON in three layers
 * (content, then "ext", then the "responseJsonBody" string), sets the title, and builds one row
 * for each of the first three entries in "outputs". When the payload has hasNext and also a
 * request URL and params, a change view appears; clicking it shows the loading view and posts an
 * ActionAIRecHotel event. Each hotel row opens its detail URL when clicked. The first display and
 * every click are logged through logClickAction. reqUrl and reqParam are instance state: each bind
 * overwrites them, and the click listener reads them.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.ActionAIRecHotel;
import ctrip.android.imkit.widget.IMStarView;
import ctrip.android.imlib.sdk.implus.ai.Product;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.widget.IMTextView;

import java.util.HashMap;
import java.util.Map;

/**
 * 推荐消息 item
 */
public class ChatEBKRecommendMsgHolder extends BaseChatNoticeMessageHolder<IMCustomMessage> {

    /**
     * 接口请求地址
     */
    private String reqUrl = null;
    /**
     * The "params" string from responseJsonBody.recRequest. Each bind resets it to null, so a
     * payload without recRequest hides the change view.
     */
    private String reqParam = null;
    private LinearLayout contentView;
    private View loadingView;
    private IMTextView exchangeView;
    private IMTextView titleView;
    private Context mContext;
    /**
     * Supplies msg_id and groupid to logClickAction. Before the first bind it is null, and those
     * keys are logged as empty strings.
     */
    private ImkitChatMessage chatMessage;

    public ChatEBKRecommendMsgHolder(Context context) {
        super(context, R.layout.imkit_chat_item_commend_hotel);
        this.mContext = context;
        loadingView = itemView.findViewById(R.id.recommend_loading);
        titleView = (IMTextView) itemView.findViewById(R.id.recommend_title);
        exchangeView = (IMTextView) itemView.findViewById(R.id.exchange_view);
        contentView = (LinearLayout) itemView.findViewById(R.id.recommend_content);
    }

    @Override
    public void setData(final ImkitChatMessage imMessage, IMCustomMessage content) {
        super.setData(imMessage, content);
        this.chatMessage = imMessage;

        // loading view
        loadingView.setVisibility(View.GONE);

        String src = content.getContent();
        // On empty or unusable content this returns without touching the title, the change view or
        // the rows, so they keep what the previous bind set.
        if (TextUtils.isEmpty(src)) {
            return;
        }
        JSONObject obj = JSONObject.parseObject(src);
        if (obj == null) {
            return;
        }
        JSONObject ext = obj.getJSONObject("ext");
        if (ext == null) {
            return;
        }
        // responseJsonBody is a JSON string nested inside ext, so it needs a second parse. An
        // empty object stops here too.
        JSONObject jo = JSONObject.parseObject(ext.getString("responseJsonBody"));
        if (jo == null || jo.isEmpty()) {
            return;
        }

        titleView.setText(jo.getString("outputTitle"));
        boolean hasNext = jo.getBooleanValue("hasNext");
        reqUrl = ext.getString("realReqUrl");
        reqParam = null;
        JSONObject recRequest = jo.getJSONObject("recRequest");
        if (recRequest != null) {
            reqParam = recRequest.getString("params");
        }

        // The change view appears only when all three hold: hasNext is true, and the URL and the
        // params are both non-empty.
        if (!hasNext || TextUtils.isEmpty(reqUrl) || TextUtils.isEmpty(reqParam)) {
            exchangeView.setVisibility(View.GONE);
        } else {
            exchangeView.setVisibility(View.VISIBLE);
            exchangeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logClickAction(false, "c_implus_hotelcommendchange");
                    // Reads the reqUrl and reqParam fields at click time, not the values from when
                    // the listener was attached.
                    reqNewRecommend(imMessage.getPartnerJId(), reqUrl, reqParam);
                    LogUtil.e("ChatEBKRecommendMsgHolder", "换一换");
                }
            });
        }

        JSONArray jsonArray = JSONObject.parseArray(jo.getString("outputs"));
        // With fewer than three outputs, no rows are built and the change view is hidden even if
        // the check above showed it.
        if (jsonArray == null || jsonArray.isEmpty() || jsonArray.size() < 3) {
            if (exchangeView.getVisibility() != View.GONE) {
                exchangeView.setVisibility(View.GONE);
            }
            return;
        }

        try {
            // Existing children mean this holder was filled before, so they are removed. Only an
            // empty container logs the exposure trace.
            if (contentView.getChildCount() > 0) {
                contentView.removeAllViews();
            } else {
                logClickAction(true, "o_implus_hotelcommend");
            }
            int index = 0;
            // Only indices 0 to 2 are read. A skipped entry adds no row, but the index still
            // advances. For example, if entry 0 is null, no row gets the top layout, and entry 2
            // still counts as last.
            for (; index < 3; index++) {
                JSONObject entry = jsonArray.getJSONObject(index);
                if (entry == null || entry.isEmpty()) {
                    continue;
                }
                String outputData = entry.getString("outputData");
                if (outputData == null) {
                    continue;
                }
                // outputData is itself a JSON string. Its "product" field is a further JSON
                // string, parsed into Product.
                JSONObject top = JSONObject.parseObject(outputData);
                if (top == null) {
                    continue;
                }

                String product = top.getString("product");

                Product productModel = JSONObject.parseObject(product,
                        new TypeReference<Product>() {
                        });

                if (productModel == null) {
                    continue;
                }
                // Index 0 gets the top style and index 2 loses its divider. The index is also
                // passed on for the click log code.
                contentView.addView(createRecommendTopView(index == 0, productModel, index == 2, index));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 点击后变为loading， 推荐类型的消息
     */
    private void reqNewRecommend(String pid, String reqUrl, String reqParam) {
        // Repeats the emptiness check so that no event is posted without both values.
        if (!TextUtils.isEmpty(reqUrl) && !TextUtils.isEmpty(reqParam)) {
            loadingView.setVisibility(View.VISIBLE);
            EventBusManager.post(new ActionAIRecHotel(pid, reqUrl, reqParam, false, true));
        }
    }

    /**
     * 推荐酒店的item，首个为置顶样式
     */
    private View createRecommendTopView(boolean isTOP, final Product product, boolean isLast, final int index) {
        // Index 0 inflates the top layout and the others inflate the plain layout. Both layouts
        // must contain the ids looked up below.
        View topView = null;
        if (isTOP) {
            topView = LayoutInflater.from(mContext).inflate(R.layout.imkit_chat_item_hotel_topview, null, false);
        } else {
            topView = LayoutInflater.from(mContext).inflate(R.layout.imkit_chat_item_hotel_view, null, false);
        }

        ImageView hotelImage = (ImageView) topView.findViewById(R.id.commend_hotel_image);
        //同时标识占位用
        View topTips = topView.findViewById(R.id.top_tips_view);
        IMTextView hotelName = (IMTextView) topView.findViewById(R.id.hotel_name);
        IMStarView hotelStar = (IMStarView) topView.findViewById(R.id.hotel_star);
        IMTextView price = (IMTextView) topView.findViewById(R.id.hotel_price);
        IMTextView score = (IMTextView) topView.findViewById(R.id.hotel_score);
        IMTextView distance = (IMTextView) topView.findViewById(R.id.hotel_distance);
        View divider = topView.findViewById(R.id.hotel_divider_view);

        // The top row loads imageUrl600300 and the other rows load imageUrl300300.
        IMImageLoaderUtil.displayCommonImg(isTOP ? product.imageUrl600300 : product.imageUrl300300, hotelImage);
        hotelName.setText(product.name);

        // The int cast drops any fraction, so 399.9 shows as "399".
        price.setText(String.valueOf((int)product.price));
        score.setText(String.valueOf(product.score));
        // Only the top row puts " · " before the reason.
        distance.setText(isTOP ? (" · " + product.reason) : product.reason);

        if (isLast) {
            divider.setVisibility(View.GONE);
        }

        topView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The log code is numbered from 1, so the second row logs
                // "c_implus_hotelcommend2".
                logClickAction(false, "c_implus_hotelcommend" + (index + 1));
                ChatH5Util.openUrl(BaseContextUtil.getApplicationContext(), product.detailUrl, null);
            }
        });

        return topView;
    }

    @Override
    protected void onViewRecycled() {
        super.onViewRecycled();

    }

    /**
     * Builds the log map on a network thread and reads chatMessage and presenter when the task
     * runs. isTrace true sends it through logTrace, false through logCode.
     */
    protected void logClickAction(final boolean isTrace, final String actionCode) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> maps = new HashMap<>();
                maps.put("msg_id", chatMessage != null ? chatMessage.getMessageId() : "");
                maps.put("groupid", chatMessage != null ? chatMessage.getPartnerJId() : "");
                maps.put("sessionid", presenter.getSessionId());
                maps.put("masterhotelid", presenter.getView().getSupplierId());

                if (isTrace) {
                    IMActionLogUtil.logTrace(actionCode, maps);
                } else {
                    IMActionLogUtil.logCode(actionCode, maps);
                }
            }
        });
    }
}
