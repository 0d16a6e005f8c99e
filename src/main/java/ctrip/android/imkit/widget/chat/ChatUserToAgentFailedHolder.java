/*
 * Shows a system notice about a failed transfer to a human agent. It reads title, highlight and
 * agentReason from the message's ext JSON and makes the first occurrence of the highlight text
 * tappable. A tap posts an event chosen by the message action: NBZ48 and NBZ60 request an agent,
 * and NBZ56 opens a settings page.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.ActionEBKSettingEvent;
import ctrip.android.imkit.viewmodel.events.ActionIMChangeAgentEvent;
import ctrip.android.imkit.viewmodel.events.IMKitToAgentEvent;
import ctrip.android.imkit.widget.ChatClickableSpan;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.utils.StringUtil;

/**
 * 转人工失败
 */

public class ChatUserToAgentFailedHolder extends BaseChatNoticeMessageHolder<IMCustomSysMessage> {

    public ChatUserToAgentFailedHolder(final Context context) {
        super(context);
    }

    @Override
    public void setData(final ImkitChatMessage message, final IMCustomSysMessage customMessage) {
        super.setData(message, customMessage);
        String ext = customMessage.getExt();
        JSONObject extObj = null;
        try {
            // A parse exception is only printed, which leaves extObj null so that the plain title
            // is used.
            extObj = JSONObject.parseObject(ext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (extObj == null) {
            tvMessage.setText(customMessage.getTitle());
        } else {
            String content = extObj.getString("title");
            if (!TextUtils.isEmpty(content)) {
                final String action = customMessage.getAction();
                String highlight = extObj.getString("highlight");
                final String agentReason = extObj.getString("agentReason");
                SpannableString spannableString = new SpannableString(content);
                // The span is added only when the highlight is non-empty and found in the title.
                // Example: in "Transfer failed, try again" with highlight "try again", indexOf
                // gives 17, so the span covers characters 17 to 26.
                if (!TextUtils.isEmpty(highlight) && content.contains(highlight)) {
                    int startIndex = content.indexOf(highlight);
                    ClickableSpan span = new ChatClickableSpan(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (StringUtil.equalsIgnoreCase(action, "NBZ48")) {
                                // A status of -1 marks the notice as already used, so repeated
                                // taps post only one agent request for this message.
                                if (message.currentHolderStatus != -1) {
                                    message.currentHolderStatus = -1;
                                    EventBusManager.post(new IMKitToAgentEvent(agentReason, message));
                                }
                            } else if (StringUtil.equalsIgnoreCase(action, "NBZ56")) {
                                // This action posts no consume marker, so every tap opens the page
                                // again.
                                EventBusManager.post(new ActionEBKSettingEvent(chatId, ActionEBKSettingEvent.Action.PAGE_OPEN));
                            } else if (StringUtil.equalsIgnoreCase(action, "NBZ60")) {
                                if (message.currentHolderStatus != -1) {
                                    message.currentHolderStatus = -1;
                                    final ActionIMChangeAgentEvent event = new ActionIMChangeAgentEvent(true);
                                    // The agent-change event carries the failure reason and the
                                    // message, so whoever handles it can relate the request to
                                    // this notice.
                                    event.failedReason = agentReason;
                                    event.imkitChatMessage = message;
                                    EventBusManager.post(event);
                                }
                            }
                        }
                    });
                    spannableString.setSpan(span, startIndex, startIndex + highlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tvMessage.setText(spannableString);
                // A link movement method is set so the clickable span receives taps inside the
                // text view.
                tvMessage.setMovementMethod(LinkTextViewMovementMethod.getInstance());
            } else {
                tvMessage.setText(customMessage.getTitle());
            }
        }
    }
}
