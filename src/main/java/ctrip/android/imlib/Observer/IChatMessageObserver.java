/*
 * Observer contract for chat messages, which receives either a single message or a batch of
 * messages as a list.
 */
package ctrip.android.imlib.Observer;

import ctrip.android.imlib.service.CTChatMessage;

import java.util.List;

public interface IChatMessageObserver {
	public void notifyMessage(CTChatMessage msg);
	public void notifyMessageList(List<CTChatMessage> msgs);
}
