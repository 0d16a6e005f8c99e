/*
 * Renders a custom message as an email preview. It shows the ext "content" text above an
 * underlined jump hint. Tapping anywhere on the content view opens the ext "link" as H5 and logs a
 * click code whose name depends on group or private chat. Parsing uses org.json, and a long press
 * offers only deletion.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatUserEmailMessageHolder extends BaseChatUserMessageHolder<IMCustomMessage> {

    private IMTextView tvTitle;
    private IMTextView tvJumpGuide;//跳转提示：链接，查看更多附件等
    private String emaildesc;
    private String emailJumpUrl;
    private View emailContentView;//点击整个view打开H5

    IMCustomMessage messageContent;

    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_email_right : R.layout.imkit_chat_item_email_left;
    }

    public ChatUserEmailMessageHolder(Context context, boolean isSelf) {
        super(context, isSelf);
        tvTitle = itemView.findViewById(R.id.email_message_desc);
        tvJumpGuide = itemView.findViewById(R.id.email_message_jump);
        // setFlags replaces the paint's whole flag set with the underline flag alone.
        tvJumpGuide.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//设置下划线
        emailContentView = itemView.findViewById(R.id.email_message_content);
        emailContentView.setOnClickListener(this);
        emailContentView.setOnLongClickListener(onPopWindowLongClickListener);
        // When the base class already has a positive holderWidth, the content view is fixed to
        // that width. Otherwise the layout width is kept.
        if (holderWidth > 0) {
            ViewGroup.LayoutParams layoutParams = emailContentView.getLayoutParams();
            layoutParams.width = holderWidth;
            emailContentView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setData(ImkitChatMessage msg,IMCustomMessage message) {
        super.setData(msg,message);

        messageContent = message;
        // On a JSONException the description and link are left cleared rather than kept from the previous bind.
        // The title is then set from that cleared text.
        emaildesc = null;
        emailJumpUrl = null;
        try {
            JSONObject contentObj = new JSONObject(message.getContent());
            JSONObject extObj = contentObj.optJSONObject("ext");
            if (extObj != null) {
                // optString gives "" for a missing key. So an ext without "content" shows empty
                // text, and an ext without "link" leaves an empty URL rather than null.
                emaildesc = extObj.optString("content");
                emailJumpUrl = extObj.optString("link");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        tvTitle.setText(emaildesc);
    }

    @Override
    public void onClick(View view) {
        // The URL is whatever the last bind left: null, empty or the ext link. It is passed with
        // both extra flags set to false.
        ChatH5Util.openUrl(itemView.getContext(), emailJumpUrl, null, false, false);
        logActionForClick();
        super.onClick(view);
    }
    private void logActionForClick() {
        Map<String, Object> map = new HashMap<>();
        map.put("ChannelCode", "im");
        // The event name is chosen by isGroupChat, and both names carry the same ChannelCode map.
        IMActionLogUtil.logCode(isGroupChat ? "im_groupchat_clickEmail" : "im_privatechat_clickEmail", map);

    }
    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        return Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }
}
