package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imlib.sdk.model.IMGroupMember;

import java.util.List;

/**
 * Result of loading a group's members; success is false when the server fetch failed, and the
 * members are then the locally stored ones.
 */
public class LoadGroupMemberEvent {
    public boolean success;
    public List<IMGroupMember> groupMembers;

    public LoadGroupMemberEvent(boolean success, List<IMGroupMember> groupMembers) {
        this.success = success;
        this.groupMembers = groupMembers;
    }
}
