package ctrip.android.imkit.viewmodel.events;

/**
 * Posted when a member's nick name in a group was changed on the server.
 */
public class UpdateGroupUserNickEvent {
    public String groupId;
    public String userId;

    public UpdateGroupUserNickEvent(String groupId, String userId) {
        this.groupId = groupId;
        this.userId = userId;
    }
}
