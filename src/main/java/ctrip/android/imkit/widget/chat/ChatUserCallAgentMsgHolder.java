/*
 * Shows a user-side card that offers a VoIP call to an agent, built from a custom message's JSON.
 * setData clears the title, description and action views, then parses the content, reads ext,
 * checks ext.visibleRule through the base class, and takes the description, action title and
 * operator number from ext.voipInfo. Any missing piece ends the bind with the views left blank.
 * Tapping the action text starts the call through ChatVoIPManager with the operator number, the
 * page id and the holder's user avatar and nickname.
 */
package ctrip.android.imkit.widget.chat;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatVoIPManager;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.IMViewUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.List;

public class ChatUserCallAgentMsgHolder extends BaseChatUserMessageHolder<IMCustomMessage> {
    private IMCustomMessage messageContent;
    private View vContent;
    private IMTextView tvTitle;
    private IMTextView tvDesc;
    private IMTextView tvAction;

    /**
     * Parsed JSON from the latest bind. extJson is set to null when parsing throws.
     */
    private JSONObject contentJson;
    private JSONObject extJson;

    public ChatUserCallAgentMsgHolder(Context context, boolean shouldLogin) {
        super(context, shouldLogin);
        vContent = itemView.findViewById(R.id.call_agent_layout);
        tvTitle = (IMTextView) itemView.findViewById(R.id.call_agent_title);
        tvDesc = (IMTextView) itemView.findViewById(R.id.call_agent_desc);
        tvAction = (IMTextView) itemView.findViewById(R.id.call_agent_action);

    }

    @Override
    public void setData(ImkitChatMessage message, final IMCustomMessage messageContent) {
        super.setData(message, messageContent);

        this.messageContent = messageContent;
        // Cleared first so a card that returns early does not keep the previous card's text and call.
        IMViewUtil.setText(tvTitle, "", false);
        IMViewUtil.setText(tvAction, "", true);
        IMViewUtil.setText(tvDesc, "", true);
        tvAction.setOnClickListener(null);
        // 处理内容
        if (this.messageContent != null) {
            // A parse failure is caught and handled like a missing ext, so the card stays blank
            // instead of the exception propagating.
            try {
                String content = this.messageContent.getContent();

                if (TextUtils.isEmpty(content)) {
                    return;
                }

                contentJson = JSONObject.parseObject(content);
                if (contentJson == null) {
                    return;
                }
                extJson = contentJson.getJSONObject("ext");
            } catch (Exception e) {
                e.printStackTrace();
                extJson = null;
            }

            if (extJson == null) {
                return;
            }

            // visibleRule is read as an Integer and may be null. When checkVisibleRole rejects it,
            // the views stay cleared and no click handler is set.
            if (!checkVisibleRole(extJson.getInteger("visibleRule"))) {
                return;
            }

            JSONObject voipInfoJson = extJson.getJSONObject("voipInfo");
            if (voipInfoJson == null) {
                return;
            }

            final String desc = voipInfoJson.getString("desc");
            final String voipTimeTitle = voipInfoJson.getString("title");
            // opNo is captured by the click listener and is passed to the call unchanged, even
            // when it is null.
            final String opNo = voipInfoJson.getString("opNo");

            // The card title comes from ext, while the action and description texts come from
            // voipInfo.
            String title = extJson.getString("title");

            IMViewUtil.setText(tvTitle, title, false);
            IMViewUtil.setText(tvAction, voipTimeTitle, true);
            IMViewUtil.setText(tvDesc, desc, true);

            tvAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view's context is cast to Activity, so this holder has to be inflated
                    // within an Activity context.
                    ChatVoIPManager.callAgentBuVoIP((Activity) tvAction.getContext(),
                            opNo, presenter.getView().getPageId(),
                            userAvatar, userNick);
                }
            });
        }
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        return Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }

    @Override
    protected int contentResId() {
        // Both layouts need the call_agent view ids that the constructor looks up.
        return isSelf ? R.layout.imkit_chat_item_call_agent_right : R.layout.imkit_chat_item_call_agent_left;
    }

}
