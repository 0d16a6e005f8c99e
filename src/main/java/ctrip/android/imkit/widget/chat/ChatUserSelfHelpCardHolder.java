/*
 * Shows a self-help card with a title, subtitle, text, labelled detail rows and a row of buttons,
 * all read from the message's "ext" JSON object. setData settles the card width, parses the
 * content into contentJson and extJson, and builds one bold-labelled row per "dataList" entry with
 * createTextLayout. The buttons are handed to ChatUserSelfCardBtnsView.initBtns. The button view's
 * event registration follows the holder's lifecycle: it registers on attach and unregisters on
 * detach and on release. updateActionItem later enables or disables a single button by its
 * position.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.IMViewUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.widget.ChatUserSelfCardBtnsView;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.List;

public class ChatUserSelfHelpCardHolder extends
    BaseChatUserMessageHolder<IMCustomMessage> {
    
    private static final String TAG = "ChatUserSelfHelpCardHolder";

    private Context mContext;
    private LayoutInflater mInflater;
    private MaskLongClickLayout notifyHolder;
    private IMTextView cardTitle;
    private IMTextView cardDesc;
    private IMTextView cardText;
    private LinearLayout detailsLayout;
    private ChatUserSelfCardBtnsView actionsLayout;

    /**
     * These hold the most recently bound message. extJson is null when the content parses to null
     * or has no "ext".
     */
    private JSONObject contentJson;
    private JSONObject extJson;

    public ChatUserSelfHelpCardHolder(Context context, boolean isSelf) {
        super(context, isSelf);

        LogUtil.d(TAG,"holder Create");

        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        notifyHolder = (MaskLongClickLayout) itemView
            .findViewById(R.id.chat_notify_layout);
        notifyHolder.setOnLongClickListener(onPopWindowLongClickListener);

        cardTitle = (IMTextView) itemView.findViewById(R.id.notify_title);
        cardDesc = (IMTextView) itemView.findViewById(R.id.notify_desc);
        cardText = (IMTextView) itemView.findViewById(R.id.notify_text);
        detailsLayout = (LinearLayout) itemView
            .findViewById(R.id.notify_details);
        actionsLayout = (ChatUserSelfCardBtnsView) itemView
            .findViewById(R.id.notify_actions);

        // A width of 0 means not computed yet, so sizing is put off until setData.
        if (holderWidth > 0) {
            ViewGroup.LayoutParams layoutParams = notifyHolder.getLayoutParams();
            layoutParams.width = holderWidth;
            notifyHolder.setLayoutParams(layoutParams);
        }

    }

    @Override
    public void setData(ImkitChatMessage imkitMessage, IMCustomMessage message) {
        super.setData(imkitMessage, message);
        // The width is settled before binding. When it is 0 it is computed once and applied only
        // if positive. When it is already set, it is applied again only after a configuration
        // change.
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
        // A null message returns after the width work, leaving the previous bind's views in place.
        if (null == message) {
            return;
        }

        // A parse failure or a missing ext clears the title, texts, detail rows and buttons left
        // by the previous bind, then returns.
        contentJson = JSONObject.parseObject(message.getContent());
        extJson = contentJson == null ? null : contentJson.getJSONObject("ext");
        if (extJson == null) {
            IMViewUtil.setText(cardTitle, null, true);
            IMViewUtil.setText(cardDesc, null, true);
            IMViewUtil.setText(cardText, null, true);
            detailsLayout.setVisibility(View.GONE);
            actionsLayout.setVisibility(View.GONE);
            return;
        }
        // Unlike the screenshot card, the title, subtitle and text are all read from "ext".
        String title = extJson.getString("title");
        String subTitle = extJson.getString("subTitle");
        String text = extJson.getString("text");

        //展示数据
        IMViewUtil.setText(cardTitle, title, true);
        IMViewUtil.setText(cardDesc, subTitle, true);
        IMViewUtil.setText(cardText, text, true);

        //展示中间内容
        JSONArray dataList = extJson.getJSONArray("dataList");
        if (dataList != null && dataList.size() > 0) {
            detailsLayout.setVisibility(View.VISIBLE);
            detailsLayout.removeAllViews();
            for (int i = 0; i < dataList.size(); i++) {
                JSONObject detailObject = dataList.getJSONObject(i);
                if (detailObject != null) {
                    View textLayout = createTextLayout(detailObject);
                    if (textLayout != null) {
                        detailsLayout.addView(textLayout);
                    }
                }
            }
        } else {
            detailsLayout.setVisibility(View.GONE);
        }

        //展示按钮
        actionsLayout.initBtns(presenter, imkitMessage, message, holderWidth);

    }

    /**
     * Returns null when the entry is null or its "text" is empty, so the title is optional but the
     * text is not.
     */
    private View createTextLayout(JSONObject textInfoObject) {
        IMTextView textTV = null;
        if (textInfoObject != null) {
            String titleText = textInfoObject.getString("title");
            String detailText = textInfoObject.getString("text");
            if (TextUtils.isEmpty(detailText)) {
                return textTV;
            }
            textTV = (IMTextView) mInflater
                .inflate(R.layout.imkit_chat_item_ai_item_text, null);
            textTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            // Joins title and text with a full-width colon. Title "Status" and text "Paid" give
            // "Status：Paid", and with no title the row is just "Paid".
            String texts = TextUtils.isEmpty(titleText) ? String
                .format("%s", detailText)
                : TextUtils.isEmpty(detailText) ? String
                    .format("%s", titleText) : String
                    .format("%s：%s", titleText, detailText);
            SpannableString spannedText = new SpannableString(texts);
            if (!TextUtils.isEmpty(titleText)) {
                StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                // The title is always at the start of the string, so the span from 0 to its length
                // bolds only the label. In the example above that is the 6 characters "Status",
                // and the colon stays regular.
                spannedText.setSpan(styleSpan, 0, titleText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textTV.setText(spannedText);
            // Each row is capped at 5 lines and ends in an ellipsis.
            textTV.setMaxLines(5);
            textTV.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            textTV.setLayoutParams(layoutParams);
        }
        return textTV;
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        return Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }

    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_self_card_right
            : R.layout.imkit_chat_item_self_card_left;
    }

    @Override
    public void onViewDetachedFromWindow() {
        LogUtil.d(TAG,"holder detach Win");
        // Events are unregistered on detach to match the registration made on attach, so a button
        // view that is off screen stops receiving events.
        if (actionsLayout != null) {
            actionsLayout.unregisterEvent();
        }
        super.onViewDetachedFromWindow();
    }

    @Override
    public void onViewAttachedToWindow() {
        LogUtil.d(TAG,"holder attach Win");
        if (actionsLayout != null) {
            actionsLayout.registerEvent();
        }
        super.onViewAttachedToWindow();
    }

    @Override
    public void onReleaseHolder() {
        LogUtil.d(TAG,"holder release");
        // Releasing the holder also unregisters, which covers a holder released while it is still
        // attached.
        if (actionsLayout != null) {
            actionsLayout.unregisterEvent();
        }
        super.onReleaseHolder();
    }

    //更新按钮的状态
    public void updateActionItem(int index, boolean isEnable,
        boolean isClickable) {
        // Indexes outside the range of button children are ignored. The local itemView is one
        // button child, not the holder's row view.
        if (index < actionsLayout.getChildCount() && index >= 0) {
            View itemView = actionsLayout.getChildAt(index);
            itemView.setEnabled(isEnable);
            itemView.setClickable(isClickable);
        }
    }
}
