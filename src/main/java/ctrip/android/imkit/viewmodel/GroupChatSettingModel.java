/*
 * Settings for one group chat as seen by one user. The user id, group id, name and description are
 * fixed at construction, while the member list, the group nickname, the block and pinned flags and
 * the member count can be changed. The two shorter constructors chain to the full one, passing a
 * null member list; the shortest also passes a null nickname and leaves the group unblocked. No
 * constructor takes isTop, so it starts false. groupMemberCount is stored apart from groupMembers,
 * and nothing here keeps the two in step.
 */
package ctrip.android.imkit.viewmodel;

import java.util.List;

public class GroupChatSettingModel {
    /**
     * May be null when a shorter constructor was used; the getter and setter pass the reference
     * itself, so a caller's edits to the list show up in this model.
     */
    private List<ChatSettingViewModel> groupMembers;

    private final String userId;
    private final String groupId;
    private final String groupName;
    private final String groupDescription;
    private String groupNickName;
    private boolean messageBlock;
    private int groupMemberCount;
    private boolean isTop;

    public GroupChatSettingModel(String userId, String groupId, String groupName, String groupDescription, int groupMemberCount) {
        // No members, no nickname, not blocked.
        this(userId, null, groupId, groupName, groupDescription, null, false, groupMemberCount);
    }

    public GroupChatSettingModel(String userId, boolean isMessageBlock, String groupId, String groupName,
                                 String groupDescription, String groupNickName, int groupMemberCount) {
        // Members stay null until setGroupMembers runs.
        this(userId, null, groupId, groupName, groupDescription, groupNickName, isMessageBlock, groupMemberCount);
    }

    public GroupChatSettingModel(String userId, List<ChatSettingViewModel> groupMembers, String groupId, String groupName,
                                 String groupDescription, String groupNickName, boolean messageBlock, int groupMemberCount) {
        this.groupMembers = groupMembers;
        this.groupId = groupId;
        this.groupName = groupName;
        this.groupDescription = groupDescription;
        this.groupNickName = groupNickName;
        this.messageBlock = messageBlock;
        this.userId = userId;
        this.groupMemberCount = groupMemberCount;
    }

    public List<ChatSettingViewModel> getGroupMembers() {
        return groupMembers;
    }

    public void setGroupMembers(List<ChatSettingViewModel> groupMembers) {
        this.groupMembers = groupMembers;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public String getGroupNickName() {
        return groupNickName;
    }

    public void setGroupNickName(String groupNickName) {
        this.groupNickName = groupNickName;
    }

    public boolean isMessageBlock() {
        return messageBlock;
    }

    public void setMessageBlock(boolean messageBlock) {
        this.messageBlock = messageBlock;
    }

    public String getUserId() {
        return userId;
    }

    public int getGroupMemberCount() {
        return groupMemberCount;
    }

    public void setGroupMemberCount(int groupMemberCount) {
        this.groupMemberCount = groupMemberCount;
    }

    @Override
    public String toString() {
        // The text omits userId and groupMemberCount.
        return "GroupChatSettingModel{"
                + "groupMembers="
                + groupMembers
                + ", groupId='"
                + groupId
                + '\''
                + ", groupName='"
                + groupName
                + '\''
                + ", groupDescription='"
                + groupDescription
                + '\''
                + ", groupNickName='"
                + groupNickName
                + '\''
                + ", isTop='"
                + isTop
                + '\''
                + ", messageBlock="
                + messageBlock
                + '}';
    }

    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean top) {
        isTop = top;
    }
}
