/*
 * Shows a reminder card whose title, text and optional link come from the "ext" object inside the
 * message's JSON content. An exposure trace is logged once per message, using the view's
 * shown-marker, and a tap on a card that has a jumpUrl opens it in the H5 page and logs a click
 * code.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.widget.IMTextView;

import java.util.HashMap;
import java.util.Map;

/**
 * 系统提示
 */
public class ChatUserTourAnnounceHolder extends BaseChatNoticeMessageHolder<IMCustomMessage> {

    private IMTextView tvTitle, tvContent;

    public ChatUserTourAnnounceHolder(Context context) {
        super(context, R.layout.imkit_chat_item_tour_announce);

        tvTitle = itemView.findViewById(R.id.announce_title);
        tvContent = itemView.findViewById(R.id.announce_content);
    }

    @Override
    public void setData(ImkitChatMessage message, IMCustomMessage content) {
        super.setData(message, content);
        // Cleared first because the holder is reused; it is set again below only when the new
        // message has a jumpUrl.
        ffContent.setOnClickListener(null);
        // Marking before logging means the exposure trace is sent only on the first bind of each
        // message id and local id pair.
        if (!presenter.getView().isEBKCardMsgShown(message.getMessageId(), message.getLocalId())) {
            presenter.getView().markEBKCardMsgShown(message.getMessageId(), message.getLocalId());
            logCard(true, "o_implus_reminder");
        }
        JSONObject body = JSONObject.parseObject(content.getContent());
        if (body == null) return;
        JSONObject ext = body.getJSONObject("ext");
        String title = body.getString("title");
        // Without ext, the method returns before setting any text; the title from the top level of
        // the body is replaced by ext's title when ext exists.
        if (ext == null) return;

        title = ext.getString("title");
        String contentText = ext.getString("content");
        final String jumpUrl = ext.getString("jumpUrl");
        tvContent.setText(contentText);
        tvTitle.setText(title);
        if (!TextUtils.isEmpty(jumpUrl)) {
            ffContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatH5Util.openUrl(context, jumpUrl);
                    logCard(false, "c_implus_reminder");
                }
            });
        }
    }

    /**
     * trace true sends a trace event, and false sends a code event under the same id; the map
     * holds the chat id as groupid and the presenter session id, and it is built on the network
     * thread.
     */
    private void logCard(final boolean trace, final String traceid) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<>();
                map.put("groupid", chatId);
                map.put("sessionid", presenter.getSessionId());
                if (trace) {
                    IMActionLogUtil.logTrace(traceid, map);
                } else {
                    IMActionLogUtil.logCode(traceid, map);
                }
            }
        });
    }
}
