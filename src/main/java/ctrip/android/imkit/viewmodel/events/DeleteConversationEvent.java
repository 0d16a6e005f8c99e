/*
 * Carries the partner ID of a conversation to delete, stored in mPartnerID.
 */
package ctrip.android.imkit.viewmodel.events;

public class DeleteConversationEvent {

    public DeleteConversationEvent(String mPartnerID) {
        this.mPartnerID = mPartnerID;
    }

    public String mPartnerID;
}
