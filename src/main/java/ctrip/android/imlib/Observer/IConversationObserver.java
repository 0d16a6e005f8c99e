/*
 * Observer contract for conversation updates, delivered one conversation at a time or as a whole
 * list.
 */
package ctrip.android.imlib.Observer;

import ctrip.android.imlib.model.CTConversationInfo;

import java.util.List;

public interface IConversationObserver {
	public void notifyConversation(CTConversationInfo conversation);
	public void notifyConversationList(List<CTConversationInfo> conversations);
	
}
