/*
 * Shows a custom chat message as a card with a title, optional detail rows and an optional link
 * row, all read from the message content JSON. The constructor looks up the card views and applies
 * holderWidth only if it is already positive. setData first settles the card width, then parses
 * the content and hides the whole item when the JSON or its "ext" object is missing. Each
 * "ext.dataInfoList" entry goes through createTextView to become one row. A non-empty "ext.url"
 * shows a row that opens that URL on tap. A long press on the card opens a popup that offers only
 * delete.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMViewUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.kit.utils.ColorUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.List;

/**
 * Binds screenshot-card messages; isSelf picks the right- or left-aligned layout in contentResId.
 */
public class ChatUserScreenShotCardHolder extends BaseChatUserMessageHolder<IMCustomMessage> {

    private Context mContext;
    private LayoutInflater mInflater;
    private MaskLongClickLayout notifyHolder;
    private IMTextView cardTitle;
    private IMTextView cardDesc;
    private LinearLayout detailsLayout;
    private RelativeLayout jumpLayout;
    private IMTextView jumpTitle;

    public ChatUserScreenShotCardHolder(Context context, boolean isSelf) {
        super(context, isSelf);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // The card container carries the long-press listener, so the popup opens from anywhere on
        // the card; its entries come from getPopActions.
        notifyHolder = (MaskLongClickLayout) itemView
            .findViewById(R.id.chat_notify_layout);
        notifyHolder.setOnLongClickListener(onPopWindowLongClickListener);

        cardTitle = (IMTextView) itemView.findViewById(R.id.notify_title);
        cardDesc = (IMTextView) itemView.findViewById(R.id.notify_desc);

        detailsLayout = (LinearLayout) itemView
            .findViewById(R.id.notify_prod_detail);

        jumpLayout = (RelativeLayout) itemView
            .findViewById(R.id.notify_jump_layout);
        jumpTitle = (IMTextView) itemView.findViewById(R.id.jump_text);

        // A width of 0 means it has not been computed yet, so sizing is put off until setData.
        if (holderWidth > 0) {
            ViewGroup.LayoutParams layoutParams = notifyHolder.getLayoutParams();
            layoutParams.width = holderWidth;
            notifyHolder.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setData(ImkitChatMessage imkitMessage, IMCustomMessage message) {
        super.setData(imkitMessage, message);
        // The width is settled before binding. When holderWidth is 0 it is computed once through
        // generateMaxHolderWidth and applied only if the result is positive. When it is already
        // set, it is applied again only after a configuration change.
        if (holderWidth == 0) {
            holderWidth = generateMaxHolderWidth(mContext);
            if (holderWidth > 0) {
                ViewGroup.LayoutParams layoutParams = notifyHolder.getLayoutParams();
                layoutParams.width = holderWidth;
                notifyHolder.setLayoutParams(layoutParams);
            }
        } else if (configurationChanged && holderWidth > 0) {
            ViewGroup.LayoutParams layoutParams = notifyHolder.getLayoutParams();
            layoutParams.width = holderWidth;
            notifyHolder.setLayoutParams(layoutParams);
        }
        // A null message returns after the width work, so the views keep whatever the previous
        // bind put in them.
        if (null == message) {
            return;
        }

        // 如果解析不了json 啥也不用展示了
        JSONObject parsed;
        // Any parse exception is treated like a null result, so bad content hides the item instead
        // of throwing out of the bind.
        try {
            parsed = JSONObject.parseObject(message.getContent());
        } catch (Exception e) {
            parsed = null;
        }
        final JSONObject content = parsed;
        if (null == content) {
            itemView.setVisibility(View.GONE);
            return;
        }

        // Without "ext" there are no details or link to show, so the item is hidden even when a
        // top-level title exists.
        JSONObject ext = content.getJSONObject("ext");
        if (null == ext) {
            itemView.setVisibility(View.GONE);
            return;
        }

        String action = content.getString("action");
        // The title comes from the top-level content, while every other field comes from "ext".
        String title = content.getString("title");

        String jumpText = ext.getString("urlTitle");
        final String jumpUrl = ext.getString("url");
        JSONArray detailsArray = ext.getJSONArray("dataInfoList");

        cardTitle.setText(title);
        // The description view is reset to an empty string on every bind.
        IMViewUtil.setText(cardDesc, "", true);

        // The holder is reused across messages, so old rows are removed before new ones are added.
        // Entries that are null, or for which createTextView returns null, are skipped. For
        // example, 3 entries where one has showType "AGENT" give 2 rows. The container stays
        // visible even if every entry is skipped.
        if (detailsArray != null && detailsArray.size() > 0) {
            detailsLayout.setVisibility(View.VISIBLE);
            detailsLayout.removeAllViews();
            for (int i = 0; i < detailsArray.size(); i++) {
                JSONObject detailObject = detailsArray.getJSONObject(i);
                if (detailObject != null) {
                    View detailLayout = createTextView(detailObject);
                    if (detailLayout != null) {
                        detailsLayout.addView(detailLayout);
                    }
                }
            }
        } else {
            detailsLayout.setVisibility(View.GONE);
        }

        // The link row depends only on the URL. Its label is "urlTitle" when that is non-empty and
        // otherwise the key_im_message_viewdetails string.
        if (TextUtils.isEmpty(jumpUrl)) {
            jumpLayout.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(jumpText)) {
                jumpTitle.setText(jumpText);
            } else {
                jumpTitle.setText(R.string.key_im_message_viewdetails);
            }
            jumpLayout.setVisibility(View.VISIBLE);
            // A new listener is set on each bind, so a tap always opens the URL of the message
            // bound now, not one from an earlier bind.
            jumpLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ChatH5Util.openUrl(mContext, jumpUrl, null);
                }
            });
        }
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        // Delete is the only popup action for this card.
        return Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }

    @Override
    protected int contentResId() {
        // Right layout for messages the user sent, left layout for received ones.
        return isSelf ? R.layout.imkit_chat_item_screen_shot_card_right
            : R.layout.imkit_chat_item_screen_shot_card_left;
    }

    //创建TextView
    private View createTextView(JSONObject textDetailObject) {
        // Returns null, which the caller skips, when the entry is null, when showType is not
        // "CUSTOMER" or "ALL", or when both title and text are empty.
        IMTextView textDetailTv = null;
        if (textDetailObject != null) {
            //创建文本行
            String showType = textDetailObject.getString("showType");
            if (TextUtils.equals(showType, "CUSTOMER") || TextUtils
                .equals(showType, "ALL")) {
                String titleText = textDetailObject.getString("title");
                String detailText = textDetailObject.getString("text");

                if (TextUtils.isEmpty(titleText) && TextUtils
                    .isEmpty(detailText)) {
                    return textDetailTv;
                }

                // The view is inflated without a parent, so the layout params set below decide its
                // size inside detailsLayout.
                textDetailTv = (IMTextView) mInflater
                    .inflate(R.layout.imkit_chat_item_ai_item_text, null);
                textDetailTv
                    .setTextColor(
                        ColorUtil.getColor2(R.color.imkit_new_desc_text));
                textDetailTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                // Joins title and text with an ASCII colon only when both are present. Title
                // "Order" and text "123" give "Order:123", title alone gives "Order", and text
                // alone gives "123".
                String texts = TextUtils.isEmpty(titleText) ? String
                    .format("%s", detailText)
                    : TextUtils.isEmpty(detailText) ? String
                        .format("%s", titleText)
                        : String.format("%s:%s", titleText, detailText);
                textDetailTv.setText(texts);
                // Each row is capped at 5 lines and ends in an ellipsis. The 5dp top margin spaces
                // it from the row above.
                textDetailTv.setMaxLines(5);
                textDetailTv.setEllipsize(TextUtils.TruncateAt.END);
                textDetailTv.setPadding(0, 0, 0, 0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = DensityUtils.dp2px(mContext, 5);
                textDetailTv.setLayoutParams(layoutParams);
            }
        }
        return textDetailTv;
    }

    //创建TextLayout
    private View createTextLayout(String forShown, JSONObject textDetailObject) {
        LinearLayout textLayout = null;
        if (textDetailObject != null) {
            //创建文本行
            String showType = textDetailObject.getString("showType");

            if (TextUtils.equals(showType, "CUSTOMER") || TextUtils
                .equals(showType, "ALL")) {

                String titleText = textDetailObject.getString("title");
                String detailText = textDetailObject.getString("text");
                if (TextUtils.isEmpty(titleText) && TextUtils
                    .isEmpty(detailText)) {
                    return textLayout;
                }

                textLayout = new LinearLayout(mContext);
                textLayout.setOrientation(LinearLayout.HORIZONTAL);
                IMTextView titleTv;
                IMTextView detailTv;
                if (!TextUtils.isEmpty(titleText)) {
                    titleTv = (IMTextView) mInflater
                        .inflate(R.layout.imkit_chat_item_ai_item_text, null);
                    titleTv.setTextColor(
                        ColorUtil.getColor2(R.color.imkit_new_sub_desc_text));
                    titleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    titleTv.setText(String.format("%s:", titleText));
                    titleTv.setPadding(0, 0, 0, 0);
                    textLayout.addView(titleTv);
                }
                if (!TextUtils.isEmpty(detailText)) {
                    detailTv = (IMTextView) mInflater
                        .inflate(R.layout.imkit_chat_item_ai_item_text, null);
                    detailTv.setTextColor(
                        ColorUtil.getColor2(R.color.imkit_new_sub_desc_text));
                    detailTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    detailTv.setText(detailText);
                    detailTv.setPadding(0, 0, 0, 0);
                    textLayout.addView(detailTv);
                }

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = DensityUtils.dp2px(mContext, 4);
                textLayout.setLayoutParams(layoutParams);
            }
        }

        return textLayout;
    }
}
