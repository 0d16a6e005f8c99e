/*
 * IMRevokeMessageNotification handles the revoke of one message. It reads the operator, original
 * sender and creation time from the JSON body of a Smack message packet. It marks the given
 * IMMessage as revoked by the current account, by "system" or by someone else. It then hands the
 * updated message to the message store and fetches the partner's conversation. If that
 * conversation's last message is the revoked one, it is swapped for the updated copy.
 */
package ctrip.android.imlib.sdk.model;

import ctrip.android.imlib.sdk.constant.MessageReceivedStatus;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.db.store.CTChatConversationDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.manager.IMLoginManager;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

public class IMRevokeMessageNotification {
    public String fromUserId;
    public String messageFromUserId;
    public long timestamp;
    public IMMessage message;
    public IMConversation conversation;

    public IMRevokeMessageNotification(Message packet, IMMessage message) {
        try {
            JSONObject jsonObject = new JSONObject(packet.getBody());
            // optString gives an empty string for a missing key, so fromUserId is never null and
            // the comparisons below cannot throw on it.
            fromUserId = jsonObject.optString("operator");
            messageFromUserId = jsonObject.optString("from");
            timestamp = jsonObject.optLong("createTime");
            String currentUserId = IMLoginManager.instance().currentAccount();
            // The current account revoking its own message changes the send status; any other
            // operator changes the received status instead.
            if (fromUserId.equalsIgnoreCase(currentUserId)) {
                message.setSendStatus(MessageSendStatus.SELF_REVOKE);
            } else if (fromUserId.equalsIgnoreCase("system")) {
                message.setReceivedStatus(MessageReceivedStatus.SYSTEM_REVOKE);
            } else {
                message.setReceivedStatus(MessageReceivedStatus.OTHER_REVOKE);
            }
            this.message = message;
            // Called only after the status is set, so the message handed to the store is the one
            // that carries the revoke status.
            CTChatMessageDbStore.instance().insertMessage(message);
            conversation = CTChatConversationDbStore.instance().conversationInfo(message.getPartnerJId(), true);
            IMMessage conversationLastMessage = conversation.getChatMessage();
            // Only a conversation whose last message has the same messageId (ignoring case) gets
            // the updated object; other conversations are left as they are.
            if (conversationLastMessage != null && conversationLastMessage.getMessageId().equalsIgnoreCase(this.message.getMessageId())) {
                conversation.setChatMessage(this.message);
            }
        } catch (JSONException e) {
        }
    }
}
