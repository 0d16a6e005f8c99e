/*
 * Renders a notice-style chat row whose text can hold one tappable phrase that opens an app URL,
 * and sends analytics from a background task. setData first sends an exposure trace if the view
 * has not yet marked this message, then reads a title and an ext object from either a custom
 * message's JSON content or a system message's fields. When ext has a non-empty title, that title
 * becomes the row text with its highlight phrase made clickable; otherwise the plain message title
 * is shown without a link. Tapping the link logs a click code with the target URL and then opens
 * it.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.widget.ChatClickableSpan;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

import java.util.HashMap;
import java.util.Map;

public class ChatUserBusEndTipHolder extends BaseChatNoticeMessageHolder<IMMessageContent> {

    public ChatUserBusEndTipHolder(Context context) {
        super(context);
    }

    @Override
    public void setData(final ImkitChatMessage message, IMMessageContent messageContent) {
        super.setData(message, messageContent);

        // Checking and then marking the message id and local id pair means the exposure trace goes
        // out only on a bind the view has not marked yet, so rebinding the same message does not
        // log it again.
        if (!presenter.getView().isEBKCardMsgShown(message.getMessageId(),
                message.getLocalId())) {
            presenter.getView().markEBKCardMsgShown(message.getMessageId(),
                    message.getLocalId());
            logCard(true, "o_implus_jumptoC2O", message, null);
        }

        String messageTitle = "";
        JSONObject jsonObject = null;
        // A custom message holds a JSON string whose top level carries title and an ext object,
        // while a system message exposes title and ext as separate fields, with ext itself a JSON
        // string.
        if (messageContent instanceof IMCustomMessage) {
            String content = ((IMCustomMessage) messageContent).getContent();
            JSONObject contentJson = JSONObject.parseObject(content);
            // When parsing yields null, jsonObject stays null and messageTitle stays empty, so the
            // row later shows an empty string.
            if (contentJson != null) {
                jsonObject = contentJson.getJSONObject("ext");
                messageTitle = contentJson.getString("title");
            }
        } else if (messageContent instanceof IMCustomSysMessage) {
            jsonObject = JSONObject.parseObject(((IMCustomSysMessage) messageContent).getExt());
            messageTitle = ((IMCustomSysMessage) messageContent).getTitle();
        } else {
            return;
        }

        // Without an ext object, or without a title inside ext, the row falls back to the message
        // title with no link.
        if (jsonObject == null) {
            tvMessage.setText(messageTitle);
            return;
        }

        String title = jsonObject.getString("title");
        if (TextUtils.isEmpty(title)) {
            tvMessage.setText(messageTitle);
            return;
        }
        String highlight = jsonObject.getString("highlight");
        // jumpUrl is an object, and only its app field is used as the click target.
        JSONObject urlObj = jsonObject.getJSONObject("jumpUrl");
        Spannable spannable = new SpannableString(title);
        // The contains check keeps indexOf from returning -1. The span covers only the first match
        // of highlight. For example, title "Tap here to chat" with
        // highlight "here" makes "here" clickable.
        if (!TextUtils.isEmpty(highlight) && title.contains(highlight)) {
            // A missing jumpUrl object gives an empty URL, yet the highlight is still made
            // clickable.
            final String appUrl = urlObj == null ? "" : urlObj.getString("app");
            spannable.setSpan(new ChatClickableSpan(new View.OnClickListener() {
                @Override
                public void onClick(View widget) {
                    logCard(false, "c_implus_jumptoC2O", message, appUrl);
                    ChatH5Util.openUrl(context, appUrl, null);
                }
            }), title.indexOf(highlight), title.indexOf(highlight) + highlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvMessage.setText(spannable);
        // The movement method is what lets taps reach the clickable span.
        tvMessage.setMovementMethod(LinkTextViewMovementMethod.getInstance());
    }

    /**
     * Builds a payload with the message id, the partner id as group id, the session id, the
     * business type and the jump URL, which is null for the exposure trace, and sends it on the
     * network thread. isTrace picks logTrace for exposure and logCode for clicks.
     */
    private void logCard(final boolean isTrace, final String eventCode, final ImkitChatMessage message, final String jumpUrl) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> actionCodeInfo = new HashMap<>();
                actionCodeInfo.put("msgid", message.getMessageId());
                actionCodeInfo.put("groupid", message.getPartnerJId());
                actionCodeInfo.put("sessionid", presenter.getSessionId());
                actionCodeInfo.put("biztype", presenter.getView().getBizType());
                actionCodeInfo.put("jumpUrl", jumpUrl);
                if (isTrace) {
                    IMActionLogUtil.logTrace(eventCode, actionCodeInfo);
                } else {
                    IMActionLogUtil.logCode(eventCode, actionCodeInfo);
                }
            }
        });
    }
}
