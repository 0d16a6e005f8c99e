/*
 * Turns a broadcast that carries a chat message into a system notification. Read-receipt events
 * are dropped and the body is logged. For unread messages, NotifyUtil is asked whether to notify,
 * and a display name comes from the user record or the group record before showNotification is
 * called. Every exception in the body is caught and printed, so none leaves onReceive.
 */
package ctrip.android.chat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ctrip.im.group.GroupInfo;
import com.ctrip.im.message.MessageType;
import com.ctrip.im.orm.GroupRecord;
import com.ctrip.im.orm.UserRecord;
import com.ctrip.im.service.ChatMessage;
import com.ctrip.im.utils.AccountUtil;

import ctrip.android.chat.utils.ChatHelper;
import ctrip.android.chat.utils.ChatLogger;
import ctrip.android.chat.utils.MessageUtil;
import ctrip.android.chat.utils.NotifyUtil;
import ctrip.android.chat.utils.SettingUtil;

public class MessageReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (intent != null) {
				ChatMessage msg = intent.getParcelableExtra("message");
				// A missing message extra, or either of the two read-event types, ends processing
				// before anything is logged.
				if (msg == null || ChatMessage.EVENT_MUC_READ == msg.getType() || ChatMessage.EVENT_MAM_READ == msg.getType()) {
					return;
				}
				
				ChatLogger.log("o_chat_online_receiver", "notifyMessage push" + msg.getBody());
				// imTicket is never filled in here; it reaches showNotification as an empty
				// string.
				String imTicket = "";
				if (msg.getRead() == ChatMessage.UNREAD) {
					String bareJid = AccountUtil.parseBareName(msg.getFrom());
					boolean shouldNotify = true;
					String chatName = null;
					if (msg.getType() == ChatMessage.CHAT) {
						shouldNotify = NotifyUtil.shouldNotify(context, bareJid, false, false, true, msg.getContentType());
						if (!shouldNotify) {
							return;
						}
						
						chatName = UserRecord.getNickName(context, null, bareJid);
						// An empty stored nickname falls back to the name ChatHelper derives from
						// the bare JID.
						if (TextUtils.isEmpty(chatName)) {
							chatName = ChatHelper.getDisplayName(bareJid);
						}
					} else if (msg.getType() == ChatMessage.GROUP_CHAT) {
						boolean callFromMe = false;
						// Only REMIND content can set callFromMe, using whatever
						// MessageUtil.isRemindMention reports; the value goes to shouldNotify as
						// its fourth argument.
						if (msg.getContentType() == MessageType.REMIND) {
							callFromMe = MessageUtil.isRemindMention(msg);
						}
						
						shouldNotify = NotifyUtil.shouldNotify(context, bareJid, true, callFromMe, true, msg.getContentType());
						if (!shouldNotify) {
							return;
						}
						
						GroupInfo group = GroupRecord.getGroupInfo(context, "", bareJid);
						chatName = group != null ? group.getGName() : null;
					} else if (msg.getType() == ChatMessage.EVENT) {
						return;
					}
					NotifyUtil.showNotification(context, msg, chatName, MessageUtil.getMessageText(msg), SettingUtil.isSoundEnabled(context), imTicket);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
