/*
 * Shows an AI hotel recommendation message as a card with a title, up to three hotel rows and an
 * optional change-group button. setData unwraps nested JSON: "ext" holds a "responseJsonBody"
 * string, its "outputs" entries hold "outputData" strings, and each of those holds a "product"
 * string parsed into a Product. Tapping the button shows a loading view and posts an
 * ActionAIRecHotel event with the stored URL and params, and the next setData hides the loading
 * view again. Row taps and the first display are logged through logClickAction on the network
 * thread.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.manager.EventBusManager;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.ThreadUtils;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.ActionAIRecHotel;
import ctrip.android.imkit.widget.IMStarView;
import ctrip.android.imlib.sdk.implus.ai.Product;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.ubt.CtripActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;

import java.util.HashMap;
import java.util.Map;

/*
 * 推荐酒店卡片（包含前3个 信息）
 * && 更换一组
 */
public class ChatHotelRecommendMsgHolder extends BaseChatNoticeMessageHolder<IMCustomMessage> {

    private TextView titleView;
    private TextView exchangeView;
    private View loadingView;
    private LinearLayout contentView;

    private Context mContext;
    /**
     * Both are overwritten on every bind that passes the body checks, and the exchange listener
     * reads them when clicked, not when it was created.
     */
    private String reqUrl = null; // 换一组 url
    private String reqParam = null; // 换一组 param

    /**
     * Kept so logClickAction can add message and partner ids to its tags; it is null until the
     * first setData.
     */
    private ImkitChatMessage chatMessage;

    public ChatHotelRecommendMsgHolder(Context context) {
        super(context, R.layout.imkit_chat_item_commend_hotel);
        this.mContext = context;
        this.loadingView = itemView.findViewById(R.id.recommend_loading);
        // 推荐酒店标题
        this.titleView = (TextView) itemView.findViewById(R.id.recommend_title);
        // 换一组button
        this.exchangeView = (TextView) itemView.findViewById(R.id.exchange_view);
        // 酒店列表布局container
        this.contentView = (LinearLayout) itemView.findViewById(R.id.recommend_content);
    }


    @Override
    public void setData(final ImkitChatMessage chatMessage, final IMCustomMessage message) {
        super.setData(chatMessage, message);
        this.chatMessage = chatMessage;
        // Hidden first so a loading view shown by a change request goes away once a message is
        // bound again, even if the checks below return early.
        loadingView.setVisibility(View.GONE);
        String body = message.getContent();
        if (TextUtils.isEmpty(body)) {
            return;
        }
        JSONObject content = JSONObject.parseObject(body);
        if (content != null) {
            JSONObject ext = content.getJSONObject("ext");
            if (ext != null) {
                // responseJsonBody is stored as a string, so it takes a second parse, and a null
                // or empty result returns before any view changes.
                JSONObject jsonbody = JSONObject.parseObject(ext.getString("responseJsonBody"));
                if (jsonbody == null || jsonbody.isEmpty()) {
                    return;
                }

                // 推荐酒店 标题
                this.titleView.setText(jsonbody.getString("outputTitle"));
                // 是否有换一组
                boolean hasNext = jsonbody.getBooleanValue("hasNext");
                // 请求url
                String nextUrl = ext.getString("realReqUrl");
                String nextParam = null;
                // 请求param
                JSONObject recRequest = jsonbody.getJSONObject("recRequest");
                if (recRequest != null) {
                    nextParam = recRequest.getString("params");
                }

                this.reqUrl = nextUrl;
                this.reqParam = nextParam;

                // 是否支持换一组
                if (hasNext && !TextUtils.isEmpty(reqUrl) && !TextUtils.isEmpty(reqParam)) {
                    this.exchangeView.setVisibility(View.VISIBLE);
                    this.exchangeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 点击换一组
                            logClickAction(false, "c_implus_hotelcommendchange");
                            reqNewRecommend(chatMessage.getPartnerJId(), reqUrl, reqParam);
                            LogUtil.e("ChatHotelRecommendMsgHolder", "换一换");
                        }
                    });
                } else {
                    this.exchangeView.setVisibility(View.GONE);
                }

                // 前3个酒店信息＋卡片
                JSONArray array = JSONObject.parseArray(jsonbody.getString("outputs"));
                // With fewer than three outputs the button is hidden and the hotel list is left
                // untouched, so rows from an earlier bind stay visible.
                if (array == null || array.isEmpty() || array.size() < 3) {
                    if (exchangeView.getVisibility() != View.GONE) {
                        this.exchangeView.setVisibility(View.GONE);
                    }
                    return;
                }

                try {
                    // A non-empty container means rows were shown before, so they are cleared
                    // rather than appended to; the "o_implus_hotelcommend" trace is sent only when
                    // the container starts empty.
                    if (this.contentView.getChildCount() > 0) {
                        this.contentView.removeAllViews();
                    } else {
                        logClickAction(true, "o_implus_hotelcommend");
                    }

                    // Only the first three outputs are read, and an entry that is empty or lacks
                    // outputData or a parsable product is skipped, so the card can end up with
                    // fewer than three rows.
                    for (int i = 0; i < 3; i++) {
                        JSONObject value = array.getJSONObject(i);
                        if (value == null || value.isEmpty()) {
                            continue;
                        }
                        String data = value.getString("outputData");
                        if (data == null) {
                            continue;
                        }
                        JSONObject dataObj = JSONObject.parseObject(data);
                        if (dataObj == null) {
                            continue;
                        }
                        Product cacheProduct = JSONObject.parseObject(dataObj.getString("product"),
                                new TypeReference<Product>(){}, new Feature[0]);
                        if (cacheProduct == null) {
                            continue;
                        }
                         // Position 0 gets the top layout and position 2 loses its divider; if
                         // entry 2 is skipped, the last shown row keeps its divider.
                         this.contentView.addView(createRecommendTopView(i == 0,
                                 cacheProduct, i == 2, i));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 请求新的推荐信息
    private void reqNewRecommend(String jid, String url, String param) {
        // Without both values nothing happens; otherwise the request itself is left to whoever
        // handles the posted event.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(param)) {
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        ActionAIRecHotel actionAIRecHotel = new ActionAIRecHotel(jid, url, param, false, true);
        EventBusManager.post(actionAIRecHotel);
    }

    // 创建前三个酒店 view
    private View createRecommendTopView(boolean isTop, final Product product, boolean isBottom, final int index) {

        View newView = LayoutInflater.from(mContext).inflate(isTop ? R.layout.imkit_chat_item_hotel_topview :
                        R.layout.imkit_chat_item_hotel_view, null,
                false);
        ImageView imageView = (ImageView) newView.findViewById(R.id.commend_hotel_image);
        View topTipsView = newView.findViewById(R.id.top_tips_view);
        TextView hotelNameView = (TextView) newView.findViewById(R.id.hotel_name);
        IMStarView ratingView = (IMStarView) newView.findViewById(R.id.hotel_star);
        TextView priceView = (TextView) newView.findViewById(R.id.hotel_price);
        TextView scoreView = (TextView) newView.findViewById(R.id.hotel_score);
        TextView positionView = (TextView) newView.findViewById(R.id.hotel_distance);
        View bottomDividerView = newView.findViewById(R.id.hotel_divider_view);

        // The top row uses the 600x300 image and the other rows the 300x300 one.
        IMImageLoaderUtil.displayCommonImg(isTop ? product.imageUrl600300 : product.imageUrl300300, imageView);
        hotelNameView.setText(product.name);
        // The int cast drops the fraction, so a price of 358.9 shows as "358".
        priceView.setText("" + (int)product.price);
        scoreView.setText("" + product.score);

        // The top row puts a separator dot before the reason, so "near station" shows as " · near
        // station".
        positionView.setText(isTop ? " · " + product.reason
                : product.reason);
        if (isBottom) {
            bottomDividerView.setVisibility(View.GONE);
        }
        newView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击查看详情
                logClickAction(false, "c_implus_hotelcommend" + (index + 1));
                ChatH5Util.openUrl(BaseContextUtil.getApplicationContext(), product.detailUrl, null);
            }
        });
        return newView;
    }

    @Override
    protected void onViewRecycled() {
        super.onViewRecycled();
    }

    /**
     * The tag map is built on the network thread, so chatMessage and presenter are read when the
     * task runs, and a null chatMessage gives empty ids. isTrace picks logTrace, used for the
     * display event, over logCode, used for taps.
     */
    protected void logClickAction(final boolean isTrace, final String eventCode) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> tags = new HashMap<>();
                tags.put("msg_id", chatMessage != null ? chatMessage.getMessageId() : "");
                tags.put("groupid", chatMessage != null ? chatMessage.getPartnerJId() : "");
                tags.put("sessionid", presenter.getSessionId());
                tags.put("masterhotelid", presenter.getView().getSupplierId());

                if (isTrace) {
                    CtripActionLogUtil.logTrace(eventCode, tags);
                } else {
                    CtripActionLogUtil.logCode(eventCode, tags);
                }
            }
        });
    }
}
