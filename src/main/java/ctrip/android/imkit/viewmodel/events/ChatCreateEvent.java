/*
 * Pairs a partner ID with the current BaseChatFragment when a chat is created; holding the event
 * keeps that fragment reachable.
 */
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imkit.fragment.BaseChatFragment;

public class ChatCreateEvent {
    public String partnerID;
    public BaseChatFragment currentFragment;

    public ChatCreateEvent(String partnerID, BaseChatFragment currentFragment) {
        this.partnerID = partnerID;
        this.currentFragment = currentFragment;
    }
}
