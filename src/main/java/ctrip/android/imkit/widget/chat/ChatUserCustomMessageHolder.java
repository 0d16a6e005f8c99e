/*
 * Displays a custom message as plain text. The title from the JSON content is shown with web and
 * phone links made tappable; the raw content is used when it is not a JSON object, and a fixed
 * unknown-message tip is used when the title is empty. setData also records the action code, which
 * decides whether the long-press menu offers copy, and whether the message is a rating message,
 * which turns recall off.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.Constants;
import ctrip.android.imkit.utils.URLUtils;
import ctrip.android.imkit.viewmodel.CustomMessageActionCode;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.List;

/**
 * 文本消息
 */
public class ChatUserCustomMessageHolder extends BaseChatUserMessageHolder<IMCustomMessage> {
    private IMTextView messageText;
    private View vWhole;
    private String action;
    private String title;
    private boolean isRateMsg;

    public ChatUserCustomMessageHolder(Context context, boolean shouldLogin) {
        super(context, shouldLogin);
        messageText = (IMTextView) itemView.findViewById(R.id.chat_text);
        messageText.setOnLongClickListener(onPopWindowLongClickListener);
        vWhole = itemView.findViewById(R.id.text_layout);
    }

    @Override
    public void setData(ImkitChatMessage message, IMCustomMessage messageContent) {
        super.setData(message, messageContent);
        // Caps the text width at the holder width minus its padding. This is skipped while
        // holderWidth is not positive.
        if (holderWidth > 0) {
            messageText.setMaxWidth(holderWidth - holderPadding);
        }
        // action and isRateMsg are reset on each bind so values from an earlier message do not
        // carry over, and title is always reassigned below.
        action = null;
        isRateMsg = false;
        try {
            JSONObject content = JSONObject.parseObject(messageContent.getContent());
            if (content == null) {
                // Throwing sends a null parse result into the same fallback as malformed JSON,
                // where the raw content becomes the title.
                throw new IllegalArgumentException("content is not a JSON object");
            }
            title = content.getString("title");
            action = content.getString("action");
            JSONObject ext = content.getJSONObject("ext");
            if (ext != null) {
                // getIntValue gives 0 when aiMsgType is absent, so only an explicit 1 marks an AI
                // message.
                int aiMsgType = ext.getIntValue("aiMsgType");
                boolean isAiMsg = (aiMsgType == 1);
                // A rating message is an AI message or one whose action equals CBZ28 ignoring
                // case, and both count only when ext exists.
                boolean isCBZ28 = StringUtil.equalsIgnoreCase(action, "CBZ28");
                isRateMsg = (isAiMsg || isCBZ28);
            }
        } catch (Exception e) {
            title = messageContent.getContent();
        }

        if (TextUtils.isEmpty(title)) {
            title = Constants.UNKNOWN_MESSAGE_TIP;
        }

        // 文本添加跳转
        URLUtils.changeHttpOrTelURLView(messageText, title, message.getMessageId(), message.getLocalId(), isSelf ? false : true);
        messageText.setTextColor(itemView.getResources().getColor(isSelf ? R.color.chat_color_ffffff : R.color.imkit_new_msg_txt_main_color_left));
    }


    @Override
    protected View popAnchorView() {
        return vWhole;
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        // Copy appears only for actions listed in canCopiedAction, and any other message gets
        // delete alone.
        return CustomMessageActionCode.canCopiedAction.contains(action) ?
                Arrays.asList(ChatMessageManager.PopActions.COPY, ChatMessageManager.PopActions.DELETE) :
                Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }

    @Override
    protected String getCopiedText() {
        // Copies the title as resolved in setData, including the raw-content or unknown-message
        // fallback.
        return title;
    }

    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_text_right : R.layout.imkit_chat_item_text_left;
    }

    @Override
    public boolean shouldTranslate() {
        return true;
    }
    @Override
    protected boolean needRecall() {
        // Rating messages, as flagged in setData, cannot be recalled.
        return !isRateMsg;
    }
}
