/*
 * One chat member's row in a settings screen: user id, avatar and nickname, pinned, leader and
 * message-blocking flags, and integer role and business type. Identity is the user id alone.
 * equals and hashCode read only userId, so two instances with different nicknames or flags count
 * as equal in sets and as map keys. Because setUserId is public, changing the id of an instance
 * already stored in a hashed collection changes its hash code.
 */
package ctrip.android.imkit.viewmodel;

import android.text.TextUtils;

import androidx.annotation.Nullable;

public final class ChatSettingViewModel {
    private String userId;
    private String userAvatar;
    private String userNickName;
    private boolean isTop;
    private boolean isLeader;
    private boolean isMessageBlock;
    /**
     * Stays 0 until setUserRole runs, since neither constructor takes it.
     */
    private int userRole;
    private int bizType;

    public ChatSettingViewModel(String userId, String userAvatar, String userNickName) {
        // The short form leaves the user unblocked with bizType 0.
        this(userId, userAvatar, userNickName, false, 0);
    }

    public ChatSettingViewModel(String userId, String userAvatar, String userNickName, boolean isMessageBlock, int bizType) {
        this.userId = userId;
        this.userAvatar = userAvatar;
        this.userNickName = userNickName;
        this.isMessageBlock = isMessageBlock;
        this.bizType = bizType;
    }

    public void setLeader(boolean leader) {
        isLeader = leader;
    }

    public boolean isLeader() {
        return isLeader;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public boolean getMessageBlock() {
        return isMessageBlock;
    }

    public void setMessageBlock(boolean messageBlock) {
        isMessageBlock = messageBlock;
    }

    public int getBizType() {
        return bizType;
    }

    public void setBizType(int bizType) {
        this.bizType = bizType;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public void setUserNickName(String userNickName) {
        this.userNickName = userNickName;
    }

    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean top) {
        isTop = top;
    }

    public int getUserRole() {
        return userRole;
    }

    public void setUserRole(int userRole) {
        this.userRole = userRole;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // For null or any other type this falls back to Object.equals, which returns false in both
        // cases.
        if (obj == null || !(obj instanceof ChatSettingViewModel)) {
            return super.equals(obj);
        }
        ChatSettingViewModel other = (ChatSettingViewModel) obj;
        // TextUtils.equals treats two null ids as equal, so two instances without an id match;
        // hashCode returns 0 for a null id, which keeps the pair consistent.
        return TextUtils.equals(other.userId, userId);
    }

    @Override
    public int hashCode() {
        return userId == null ? 0 : userId.hashCode();
    }
}
