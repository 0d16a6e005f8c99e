/*
 * Shows a product card message with an image, title, price, struck-through original price and up
 * to one row of tags. setData parses the message's "ext" JSON into an AISpotProdModel and fills
 * the views, or clears them when there is no message or the JSON cannot be parsed. Tapping the
 * card logs a trace event and opens the product's jump URL; long press shows a menu with deletion
 * as its only action.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.flexbox.FlexboxLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.IMViewUtil;
import ctrip.android.imkit.utils.ResourceUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.widget.IMKitFlexBoxLayout;
import ctrip.android.imlib.sdk.implus.ai.AISpotProdModel;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatUserSpotProdHolder extends BaseChatUserMessageHolder<IMCustomMessage> {

    private View vHolder;
    private ImageView ivProd;
    private IMKitFlexBoxLayout flbTags;
    private IMTextView tvTitle;
    private IMTextView tvPrice;
    private IMTextView tvPriceDel;

    /**
     * Set on each bind; onClick reads it to find the jump URL, so it must be reset when a bind has
     * no usable data.
     */
    private AISpotProdModel prodModel;

    public ChatUserSpotProdHolder(Context context, boolean isLargeHolder) {
        super(context, isLargeHolder);
        vHolder = itemView.findViewById(R.id.prod_layout);
        ivProd = itemView.findViewById(R.id.prod_img);
        flbTags = itemView.findViewById(R.id.prod_tags);
        tvTitle = itemView.findViewById(R.id.prod_title);
        tvPrice = itemView.findViewById(R.id.prod_price);
        tvPriceDel = itemView.findViewById(R.id.prod_price_del);

        // Makes the original price always draw with a line through it.
        tvPriceDel.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

        vHolder.setOnClickListener(this);
        vHolder.setOnLongClickListener(this.onPopWindowLongClickListener);
        
        // 初始化宽度
        setupHolderWidth(vHolder, true);
    }

    @Override
    protected boolean largeWidthHolder() {
        // Marks this card as always using the large width.
        return true;
    }

    @Override
    public void setData(ImkitChatMessage model, IMCustomMessage iMCustomMessage) {
        super.setData(model, iMCustomMessage);
        
        // 应用实际的最大宽度
        setupHolderWidth(vHolder, false);
        
        // Without a custom message, the views and prodModel are cleared.
        prodModel = null;
        // The holder is reused across messages, so the previous product's content must be wiped
        // rather than left showing.
        if (iMCustomMessage == null) {
            clearProdViews();
            return;
        }

        // Non-JSON content or a missing "ext" throws and lands in the catch. prodModel then stays
        // null and the bind stops after clearing the views.
        try {
            JSONObject jsonContent = JSONObject.parseObject(iMCustomMessage.getContent());
            JSONObject js = jsonContent.getJSONObject("ext");
            prodModel = JSON.parseObject(js.toString(), AISpotProdModel.class);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (prodModel == null) {
            clearProdViews();
            return;
        }

        IMViewUtil.setText(tvTitle, prodModel.productTitle, false);

        // The price view is hidden when the model reports no price, instead of showing an empty
        // line.
        if (prodModel.getPrice() == null) {
            tvPrice.setVisibility(View.GONE);
        } else {
            tvPrice.setVisibility(View.VISIBLE);
            tvPrice.setText(prodModel.getPrice());
        }

        // Tags are rebuilt from scratch on each bind; an empty or missing list hides the tag area.
        if (!Utils.emptyList(prodModel.tags)) {
            flbTags.removeAllViews();
            flbTags.setVisibility(View.VISIBLE);
            flbTags.setMaxLines(2);
            for (String tag : prodModel.tags) {
                // Null or empty tag strings are skipped so they do not leave blank gaps in the
                // row.
                if (TextUtils.isEmpty(tag)) {
                    continue;
                }
                IMTextView tv = new IMTextView(baseContext);
                tv.setTextColor(ResourceUtil.getColor(R.color.imkit_0086F6));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                tv.setText(tag);
                tv.setSingleLine();
                FlexboxLayout.LayoutParams lp = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // A shrink factor of 0 keeps each tag at its full text width instead of squeezing
                // it to fit the row.
                lp.setFlexShrink(0);
                tv.setLayoutParams(lp);
                flbTags.addView(tv);
            }
            // After all tags are added the limit is set to one line.
            flbTags.setMaxLines(1);
        } else {
            flbTags.setVisibility(View.GONE);
        }

        IMViewUtil.setText(tvPriceDel, prodModel.getDelPrice(), true);

        IMImageLoaderUtil.displayCommonImg(prodModel.productImg, ivProd, DensityUtils.dp2px(4));
    }

    /**
     * Returns every product view to an empty state; used both when there is no message and when
     * parsing fails.
     */
    private void clearProdViews() {
        tvTitle.setText("");
        tvPrice.setVisibility(View.GONE);
        flbTags.removeAllViews();
        flbTags.setVisibility(View.GONE);
        tvPriceDel.setText("");
        ivProd.setImageDrawable(null);
    }

    @Override
    public void onClick(View v) {
        // The trace is logged on every tap, even when no product model was parsed.
        Map<String, Object> extendInfo = new HashMap<>();
        extendInfo.put("sessionid", presenter.getSessionId());
        extendInfo.put("messageid", baseMessage.getMessageId());
        extendInfo.put("gid", chatId);
        extendInfo.put("channel", "app");
        extendInfo.put("bizType", String.valueOf(presenter.getView().getBizType()));
        IMActionLogUtil.logTrace("c_implus_productcard", extendInfo);

        // The jump URL is opened only when a model exists.
        if (prodModel != null) {
            ChatH5Util.openUrl(baseContext, prodModel.appJumpUrl);
        }
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        return Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }

    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_spot_prod_right : R.layout.imkit_chat_item_spot_prod_left;
    }
}
