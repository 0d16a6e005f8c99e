/*
 * Describes an avatar click in a chat: the message, partner JID, sender UID, an isSelf flag, the
 * clicked ImageView and the conversation type as a string.
 */
package ctrip.android.imkit.viewmodel.events;

import android.widget.ImageView;

import ctrip.android.imkit.viewmodel.ImkitChatMessage;

public class ChatAvatarClickEvent {
    public ImkitChatMessage message;
    public String partnerJid;
    public String senderUid;
    public boolean isSelf;
    public ImageView avatar;
    public String  conversationType;

    /**
     * Holding avatar keeps the live ImageView reachable for as long as the event lives.
     */
    public ChatAvatarClickEvent(ImkitChatMessage message, String partnerJid, String senderUid, boolean isSelf, ImageView avatar,String conversationType) {
        this.message = message;
        this.partnerJid = partnerJid;
        this.senderUid = senderUid;
        this.isSelf = isSelf;
        this.avatar = avatar;
        this.conversationType = conversationType;
    }
}
