/*
 * Renders a custom chat message as one of two hotel highlight cards, chosen by the integer "type"
 * inside the message's "ext" JSON. setData parses the content and copies the product strings it
 * needs into fields. It then shows either the article card (type 11) or the reason panel (type 10)
 * and hides the other. Tapping the article card sends an analytics code through the static logCard
 * and opens the article URL in an H5 page, while the reason panel has its click listener cleared.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.ThreadUtils;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.ubt.CtripActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;

import java.util.HashMap;
import java.util.Map;

public class ChatHotelHighLightHolder extends BaseChatNoticeMessageHolder<IMCustomMessage> {

    /**
     * Views are looked up in field initializers, which run after the superclass constructor, so
     * itemView is already inflated from the layout passed to super.
     */
    private LinearLayout llWhole = (LinearLayout) itemView.findViewById(R.id.card_layout);

    private TextView tvTitle = (TextView) itemView.findViewById(R.id.highlight_title);
    private TextView tvCardReason = (TextView) itemView.findViewById(R.id.highlight_card_reason);
    private TextView tvCardPV = (TextView) itemView.findViewById(R.id.highlight_card_pv);
    private ImageView ivCardImg = (ImageView) itemView.findViewById(R.id.highlight_card_img);
    private LinearLayout llCard = (LinearLayout) itemView.findViewById(R.id.highlight_card);

    private TextView tvReasonMain = (TextView) itemView.findViewById(R.id.highlight_reason_main);
    private TextView tvReasonStay = (TextView) itemView.findViewById(R.id.highlight_reason_stay);
    private LinearLayout llReason = (LinearLayout) itemView.findViewById(R.id.highlight_reason);
    private LinearLayout llReasonMain = (LinearLayout) itemView.findViewById(R.id.highlight_reason_main_layout);

    /**
     * Filled by setData on each bind with the values of the latest message; the click listener
     * reads them again when the user taps.
     */
    private int cardType;
    private String sTitle;

    private String sCardReason;
    private String sCardPV;
    private String urlCardImg;
    private String urlCardDetail;

    private String sReasonMain;
    private String sReasonStay;


    public ChatHotelHighLightHolder(Context context) {
        super(context, R.layout.imkit_chat_item_highlight_hotel);
    }

    @Override
    public void setData(ImkitChatMessage msg, IMCustomMessage message) {
        super.setData(msg, message);
        final ImkitChatMessage chatMessage = msg;
        String body = message.getContent();
        // An empty body, a missing "ext" or "product", or a type other than 10 or 11 returns
        // before any view is touched, so the views keep whatever the previous bind showed.
        if (TextUtils.isEmpty(body)) {
            return;
        }
        JSONObject content = JSONObject.parseObject(body);
        if (content != null) {
            JSONObject ext = content.getJSONObject("ext");
            if (ext != null) {
                // getIntValue yields 0 when "type" is absent, which falls into the final else
                // branch and returns.
                cardType = ext.getIntValue("type");
                JSONObject product = ext.getJSONObject("product");
                if (product != null) {
                    if (cardType == 10) {
                        sTitle = "入住理由";
                        sReasonMain = product.getString("mainReason");
                        sReasonStay = product.getString("reasonForStay");
                    } else if (cardType == 11) {
                        sTitle = "提到这家酒店的文章";
                        sCardReason = product.getString("title");
                        urlCardImg = product.getString("picUrl600300");
                        urlCardDetail = product.getString("articleUrl");
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        } else {
            return;
        }
        tvTitle.setText(sTitle);

        // Only types 10 and 11 get here, so the else branch below is the type 10 reason panel.
        if (cardType == 11) {
            llCard.setVisibility(View.VISIBLE);
            llReason.setVisibility(View.GONE);
            IMImageLoaderUtil.displayCommonImg(urlCardImg, ivCardImg);
            if (TextUtils.isEmpty(sCardReason)) {
                tvCardReason.setVisibility(View.GONE);
            } else {
                tvCardReason.setVisibility(View.VISIBLE);
                tvCardReason.setText(sCardReason);
            }
            if (TextUtils.isEmpty(sCardPV)) {
                tvCardPV.setVisibility(View.GONE);
            } else {
                tvCardPV.setVisibility(View.VISIBLE);
                tvCardPV.setText(sCardPV);
            }
            // The listener is replaced on every bind so a tap uses this message's partner id, and
            // urlCardDetail is read from the field at tap time.
            llWhole.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // isTrace is false, so the event goes out through logCode, and the presenter
                    // view's supplier id is passed as the master hotel id tag.
                    ChatHotelHighLightHolder.logCard(false, "c_implus_hotelarticle",
                            presenter.getSessionId(),
                            ChatHotelHighLightHolder.this.presenter.getView().getSupplierId(),
                            chatMessage.getPartnerJId());
                    ChatH5Util.openUrl(BaseContextUtil.getApplicationContext(),
                            urlCardDetail, null);
                }
            });
        } else {
            llCard.setVisibility(View.GONE);
            llReason.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(sReasonMain)) {
                llReasonMain.setVisibility(View.GONE);
            } else {
                llReasonMain.setVisibility(View.VISIBLE);
                tvReasonMain.setText(sReasonMain);
            }
            if (TextUtils.isEmpty(sReasonStay)) {
                tvReasonStay.setVisibility(View.GONE);
            } else {
                tvReasonStay.setVisibility(View.VISIBLE);
                tvReasonStay.setText(sReasonStay);
            }
            // Holders are reused, so without clearing the listener a reason card bound after an
            // article card would still open the old article.
            llWhole.setOnClickListener(null);
        }
    }

    /**
     * Puts the group, session and master hotel ids into a tag map and logs it under eventCode, as
     * a trace when isTrace is true and as a code otherwise. The work runs later through
     * ThreadUtils.runOnNetwork, so the caller returns at once.
     */
    public static void logCard(final boolean isTrace,
                        final String eventCode,
                        final String sessionId,
                        final String masterHotelId,
                        final String groupId) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> tags = new HashMap<>();
                tags.put("groupid", groupId);
                tags.put("sessionid", sessionId);
                tags.put("masterhotelid", masterHotelId);
                if (isTrace) {
                    CtripActionLogUtil.logTrace(eventCode, tags);
                } else {
                    CtripActionLogUtil.logCode(eventCode, tags);
                }
            }
        });
    }

}
