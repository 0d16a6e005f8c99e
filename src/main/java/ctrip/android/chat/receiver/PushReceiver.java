/*
 * Handles offline push broadcasts. It rebuilds a ChatMessage from the push extras and, when
 * NotifyUtil allows, shows a notification using the push's own title and body. Because onReceive
 * is overridden without calling super, the parent's online-message path does not run here.
 * "offline_push" is passed as the final notification argument.
 */
package ctrip.android.chat.receiver;

import android.content.Context;
import android.content.Intent;

import com.ctrip.im.service.ChatMessage;
import com.ctrip.im.utils.AccountUtil;

import ctrip.android.chat.utils.ChatLogger;
import ctrip.android.chat.utils.NotifyUtil;
import ctrip.android.chat.utils.SettingUtil;

import org.json.JSONObject;

public class PushReceiver extends MessageReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			try {
				String title = intent.getStringExtra("PARAM_PUSH_MSG_TITLE");
				String body = intent.getStringExtra("PARAM_PUSH_MSG_BODY");
				String msg = intent.getStringExtra("PARAM_PUSH_MSG_EXT");
				String mid = intent.getStringExtra("PARAM_PUSH_MSG_MID");
				
				ChatMessage message = parseOfflineMessage(body, msg);
				if (message != null) {
					ChatLogger.log("o_chat_offline_receiver", "offline push: " + message.getBody());
					boolean soundEnabled = SettingUtil.isSoundEnabled(context);
					boolean isGroup = message.getType() == ChatMessage.GROUP_CHAT;
					// Unlike the online receiver, both the mention flag and the last boolean
					// passed to shouldNotify are false here.
					boolean shouldNotify = NotifyUtil.shouldNotify(context, AccountUtil.parseBareName(message.getFrom()), isGroup, false, false, message.getContentType());
					if (shouldNotify) {
						NotifyUtil.showNotification(context, message, title, body, soundEnabled, "offline_push");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private ChatMessage parseOfflineMessage(String mainText, String extText) {
		ChatMessage message = null;
		try {
			message = new ChatMessage();
			JSONObject extJson = new JSONObject(extText);
			message.setBody(mainText);
			message.setFrom(extJson.optString("_from"));
			message.setTo(extJson.optString("_to"));
			// A missing _type defaults to 1, and missing string keys become empty strings via
			// optString; invalid or absent ext JSON throws inside the try, so the method returns
			// null and no notification is shown.
			message.setType(extJson.optInt("_type", 1));
			message.setBizType(extJson.optString("_biztype"));
			message.setThreadId(extJson.optString("_threadid"));
		} catch (Exception e) {
			e.printStackTrace();
			message = null;
		}
		
		return message;
	} 
}
