/*
 * Shows a voice-call record message as one line of text and lets the user redial by tapping it.
 * setData parses the content JSON, maps ext.statusCode to a VoIPMessageType and builds the text
 * from that type, the message side and ext.duration, falling back to the title or the raw content.
 * The two click listeners set in the constructor read messageType and message at tap time. They
 * act on whatever the latest bind stored and post a P2PCallMessageClickEvent only when that type
 * allows a redial.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.manager.EventBusManager;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.P2PCallMessageClickEvent;
import ctrip.android.imkit.implus.VoIPMessageType;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMMessage;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ChatUserP2PCallMessageHolder extends BaseChatUserMessageHolder<IMCustomMessage> {

    private TextView messageText;
    /**
     * Holds the whole chat message from the latest bind, not the custom content, and it is what
     * the redial event carries.
     */
    private IMMessage message;
    /**
     * Reset on each bind and changed only when ext is present and parses. Otherwise it stays
     * UNKNOWN.
     */
    private VoIPMessageType messageType = VoIPMessageType.UNKNOWN;

    public ChatUserP2PCallMessageHolder(final Context context, boolean isSelfMessage) {
        super(context, isSelfMessage);
        messageText = itemView.findViewById(R.id.chat_text);
        messageText.setOnLongClickListener(onPopWindowLongClickListener);
        // Tapping the bubble or the text does the same thing, so both get the same check-then-post
        // listener. A long press on the text opens the inherited pop-window menu.
        View contentView = itemView.findViewById(R.id.message_content_l);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (messageType.canRedial()) {
                    EventBusManager.post(new P2PCallMessageClickEvent(message,context));
                }
            }
        });
        messageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (messageType.canRedial()) {
                    EventBusManager.post(new P2PCallMessageClickEvent(message,context));
                }
            }
        });
    }

    @Override
    public void setData(ImkitChatMessage imkitChatMessage, IMCustomMessage message) {
        super.setData(imkitChatMessage, message);
        this.message = imkitChatMessage;
        String text;
        // Reset first so a failed or ext-less parse cannot keep the previous row's type, which
        // could leave redial enabled on this row.
        messageType = VoIPMessageType.UNKNOWN;
        try {
            JSONObject jsonObject = new JSONObject(message.getContent());
            JSONObject ext = jsonObject.optJSONObject("ext");
            if (ext != null) {
                // optString gives "" for a missing key, so an absent statusCode or duration is
                // passed on as an empty string.
                String code = ext.optString("statusCode");
                String duration = ext.optString("duration");
                messageType = VoIPMessageType.getTypeFromCode(code);
                // An unrecognised status code shows the message's "title" field instead of
                // generated call text.
                if(messageType == VoIPMessageType.UNKNOWN){
                    text = jsonObject.optString("title");
                }else {
                    text = messageType.getText(isSelf, duration);
                }
            } else {
                text = jsonObject.optString("title");
            }
        } catch (Exception e) {
            // Any exception here, such as content that is not JSON, shows the raw content string,
            // and messageType stays UNKNOWN.
            text = message.getContent();
        }
        messageText.setText(text);

    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        return Arrays.asList(
                ChatMessageManager.PopActions.DELETE
        );
    }

    @Override
    protected int contentResId() {
        // Own messages use the right-side call layout and others the left.
        return isSelf ? R.layout.imkit_chat_item_p2p_audio_right: R.layout.imkit_chat_item_p2p_audio_left ;
    }

}
