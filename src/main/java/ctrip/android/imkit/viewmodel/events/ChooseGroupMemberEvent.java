/*
 * Reports a group member choice for a request ID, either as one member or as a list of selected
 * member strings, with a success flag.
 */
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imlib.sdk.model.IMGroupMember;

import java.util.List;

public class ChooseGroupMemberEvent {
    public String requestId;
    public IMGroupMember member;
    public boolean success;
    public List<String> selectedMemberList;

    /**
     * Leaves selectedMemberList null, while the other constructor leaves member null. A bare null
     * second argument matches both constructors and won't compile.
     */
    public ChooseGroupMemberEvent(String requestId, IMGroupMember member, boolean success) {
        this.requestId = requestId;
        this.member = member;
        this.success = success;
    }

    public ChooseGroupMemberEvent(String requestId, List<String> selectedMemberList, boolean success) {
        this.requestId = requestId;
        this.selectedMemberList = selectedMemberList;
        this.success = success;
    }
}
