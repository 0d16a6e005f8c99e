/*
 * Holds one group member's profile and per-group settings and works out the name to show for that
 * member. getDisPlayPersonName tries four sources in turn: the contact's memo name, the group
 * nick, the user name, and finally a masked user id. It treats empty strings the same as null. The
 * object is Serializable and keeps a reference to a ContactInfo entity, which is where the memo
 * name comes from.
 */
package ctrip.android.imlib.sdk.model;

import ctrip.android.imlib.sdk.db.entity.ContactInfo;
import ctrip.android.imlib.sdk.utils.StringUtil;

import java.io.Serializable;

/**
 * One member of a group: user id, names, avatar, role, weight, join time, kick state and per-group settings, with the member's contact info.
 */
public class IMGroupMember implements Serializable {

    private String groupId;
    private String userId;
    private String userName;
    private String nick;
    private String portraitUrl;
    /**
     * The role, weight, kick state and the per-group flags below are plain ints. This class gives
     * their values no meaning and checks no ranges.
     */
    private int userRole;
    private int userWeight;
    private String userJoinTime;
    private int kickState;
    private int msgBlock;
    private int showMemberName;
    private int isTop;
    private String chatBackGround;
    private String extend;
    /**
     * contactInfo may be null; getDisPlayPersonName checks for that before asking for the memo
     * name.
     */
    private ContactInfo contactInfo;

    public IMGroupMember() {
    }

    /**
     * The memo name the signed-in user gave this member, else the nick name in the group, else the
     * user name, else the user id masked.
     */
    public String getDisPlayPersonName() {
        // contactInfo is checked for null first, then the memo name is checked for null and empty.
        // A member with no contact record therefore falls straight through to the nick check.
        if (contactInfo != null && contactInfo.getMemoName() != null && !contactInfo.getMemoName().isEmpty()) {
            return contactInfo.getMemoName();
        }
        if (nick != null && !nick.isEmpty()) {
            return nick;
        }
        // Example: with no contact info, an empty nick and userName "traveler01", the result is
        // "traveler01". If userName is also null, the result is StringUtil.encryptUID(userId).
        return userName != null && !userName.isEmpty() ? userName : StringUtil.encryptUID(userId);
    }


    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public int getUserRole() {
        return userRole;
    }

    public void setUserRole(int userRole) {
        this.userRole = userRole;
    }

    public int getUserWeight() {
        return userWeight;
    }

    public void setUserWeight(int userWeight) {
        this.userWeight = userWeight;
    }

    public String getUserJoinTime() {
        return userJoinTime;
    }

    public void setUserJoinTime(String userJoinTime) {
        this.userJoinTime = userJoinTime;
    }

    public int getKickState() {
        return kickState;
    }

    public void setKickState(int kickState) {
        this.kickState = kickState;
    }

    public int getMsgBlock() {
        return msgBlock;
    }

    public void setMsgBlock(int msgBlock) {
        this.msgBlock = msgBlock;
    }

    public int getShowMemberName() {
        return showMemberName;
    }

    public void setShowMemberName(int showMemberName) {
        this.showMemberName = showMemberName;
    }

    public int getIsTop() {
        return isTop;
    }

    public void setIsTop(int isTop) {
        this.isTop = isTop;
    }

    public String getChatBackGround() {
        return chatBackGround;
    }

    public void setChatBackGround(String chatBackGround) {
        this.chatBackGround = chatBackGround;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;
    }

}
