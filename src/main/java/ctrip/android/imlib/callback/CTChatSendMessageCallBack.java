/*
 * Callback told the outcome of sending a chat message: the message itself, its send status and a
 * text note.
 */
package ctrip.android.imlib.callback;

import ctrip.android.imlib.chatenum.MessageSendStatus;
import ctrip.android.imlib.service.CTChatMessage;

public interface CTChatSendMessageCallBack {
	
	public void onSent(CTChatMessage message, MessageSendStatus status, String msg);
	
}
