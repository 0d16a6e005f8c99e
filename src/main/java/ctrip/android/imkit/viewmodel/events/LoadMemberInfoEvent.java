package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imlib.sdk.model.IMGroupMember;

/**
 * The current user's member record in a group.
 */
public class LoadMemberInfoEvent {
    public boolean success;
    public IMGroupMember groupMember;

    public LoadMemberInfoEvent(boolean success, IMGroupMember groupMember) {
        this.success = success;
        this.groupMember = groupMember;
    }
}
