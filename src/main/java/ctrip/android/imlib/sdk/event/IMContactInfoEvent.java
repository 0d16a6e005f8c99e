/*
 * Pairs one event kind, CONTACT_INFO_UPDATE, with a list of ContactInfo rows. Both fields are
 * final, but the list is stored by reference, so later changes to it by the poster stay visible.
 */
package ctrip.android.imlib.sdk.event;

import ctrip.android.imlib.sdk.db.entity.ContactInfo;

import java.util.List;

/**
 * Bus event for contacts whose memo name or note changed.
 */
public class IMContactInfoEvent {

    public enum Event {
        CONTACT_INFO_UPDATE
    }

    private final Event event;
    private final List<ContactInfo> contactInfoList;

    public IMContactInfoEvent(Event event, List<ContactInfo> contactInfoList) {
        this.event = event;
        this.contactInfoList = contactInfoList;
    }

    public Event getEvent() {
        return event;
    }

    public List<ContactInfo> getContactInfoList() {
        return contactInfoList;
    }
}
