/*
 * Renders the notice line shown in place of a recalled message, choosing among three texts for a
 * recall by another party, by the user, or by the system. setData checks those cases in that
 * order. If none matches, tvMessage is not set again here. For the user's own recalled text
 * message, a clickable re-edit mark is appended while the message is at most seven minutes old.
 * Tapping the mark posts an event carrying the partner id, the original text and the result of
 * Utils.checkAndSaveDialogShownFlag.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.ChatMessageHandlerUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.ActionRecallMessageReEditEvent;
import ctrip.android.imkit.widget.ChatClickableSpan;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.utils.ChatDateUtil;
import ctrip.android.imlib.sdk.utils.MessageUtil;
import ctrip.android.kit.utils.StringResUtil;

/**
 * 消息撤回holder
 *
 */
public class ChatRecallHolder extends BaseChatNoticeMessageHolder<IMMessageContent> {

    public ChatRecallHolder(Context context) {
        super(context);
        // A link movement method is needed for the ClickableSpan added for re-edit to receive
        // touches.
        tvMessage.setMovementMethod(LinkTextViewMovementMethod.getInstance());
    }

    @Override
    public void setData(ImkitChatMessage message, IMMessageContent messageContent) {
        // Base setup runs first; each branch below then replaces the text of tvMessage for its
        // recall case.
        super.setData(message, messageContent);
        if (MessageUtil.isOtherRevokeMessage(message)) {
            setOtherRecallMessage(message);
        } else if (MessageUtil.isSelfRevokeMessage(message)) {
            setSelfRecallMessage(message, messageContent);
        } else if (MessageUtil.isSystemRevokeMessage(message)) {
            setSystemRecallMessage(message);
        }
    }

    /**
     * 设置系统撤回消息
     * @param message
     */
    private void setSystemRecallMessage(ImkitChatMessage message) {
        String systemRevokespannable = ChatMessageHandlerUtil.getSystemRevokeMessageText(message);
        LogUtil.d("RecallHolder","systemRecallText = "+ systemRevokespannable);
        tvMessage.setText(systemRevokespannable);
    }

    /**
     * 设置他人撤回消息
     * @param message
     */
    private void setOtherRecallMessage(ImkitChatMessage message) {
        String otherRecallMessageText = ChatMessageHandlerUtil.getOtherRevokeMessageText(message, "");
        LogUtil.d("RecallHolder","otherRecallText = "+ otherRecallMessageText);
        tvMessage.setText(otherRecallMessageText);
    }

    /**
     * 设置自己撤回消息
     * @param message
     * @param messageContent
     */
    private void setSelfRecallMessage(IMMessage message, IMMessageContent messageContent) {
        String selfRecallMessageText = ChatMessageHandlerUtil.getSelfRevokeMessageText(message);
        // Only text messages offer re-edit; any other content type gets just the plain notice.
        if (messageContent != null && messageContent instanceof IMTextMessage) {
            final String text = ((IMTextMessage) messageContent).getText();
            boolean isShow = checkCanReEdit(message.getSentTime());
            String mark = StringResUtil.getString2(R.string.key_im_servicechat_recall_reedit);
            // The mark must also be non-empty: an empty mark would make indexOf return 0 and leave
            // a zero-length span.
            if (isShow && !TextUtils.isEmpty(mark)) {
                String messageAll = selfRecallMessageText + (!isShow ? "" : String.format(" %s", mark));
                SpannableString spannable = new SpannableString(messageAll);
                // indexOf finds where the mark starts in the combined text, and the span covers
                // mark.length() characters from there.
                int countIndex = messageAll.indexOf(mark);
                final ChatClickableSpan clickableSpan = new ChatClickableSpan(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The text comes from the final local captured at bind time, so the event
                        // carries the recalled message's original text.
                        EventBusManager.post(new ActionRecallMessageReEditEvent(message.getPartnerJId(), text, Utils.checkAndSaveDialogShownFlag(KEY_SAVE_RE_EDIT_SHOWN)));
                    }
                });
                spannable.setSpan(clickableSpan, countIndex, countIndex + mark.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvMessage.setText(spannable);
            } else {
                tvMessage.setText(selfRecallMessageText);
            }
        } else {
            tvMessage.setText(selfRecallMessageText);
        }
        LogUtil.d("RecallHolder","selfRecallText = "+ selfRecallMessageText.toString());
    }

    /**
     * 判断撤回的消息是否可以编辑
     * @param timestamp
     * @return
     */
    private boolean checkCanReEdit(long timestamp) {
        // 7分钟有效期
        long currentMs = ChatDateUtil.getCurrentCalendar().getTimeInMillis();
        long diffMs = currentMs - timestamp;
        return diffMs > 0 && diffMs <= MAX_RE_EDIT_TIME;
    }

    /**
     * Preference key handed to Utils.checkAndSaveDialogShownFlag each time re-edit is tapped.
     */
    private static final String KEY_SAVE_RE_EDIT_SHOWN = "saveReEditShown";
    /**
     * 420000 ms is 7 × 60 × 1000, the seven-minute re-edit window.
     */
    private static final long MAX_RE_EDIT_TIME = 420000L;
}
