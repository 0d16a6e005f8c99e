package ctrip.android.imlib.sdk.db.entity;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Transient;

/**
 * A stored member of a group with the member's per-group settings.
 */
@Entity(nameInDb = "GROUP_MEMBER")
public class GroupMember {

    @Id(autoincrement = true)
    private Long id;
    private String conversationID;
    private String userId;
    private String userName;
    private String nickName;
    private String userAvatar;
    private int userRole;
    private int userWeight;
    private String userJoinTime;
    private int kickState;
    private int shield;
    private int isShowName;
    private int isTop;
    private String chatBg;
    private String extend;

    @Transient
    private ContactInfo contactInfo;

    @Generated
    public GroupMember(Long id, String conversationID, String userId, String userName, String nickName, String userAvatar, int userRole, int userWeight, String userJoinTime, int kickState, int shield, int isShowName, int isTop, String chatBg, String extend) {
        this.id = id;
        this.conversationID = conversationID;
        this.userId = userId;
        this.userName = userName;
        this.nickName = nickName;
        this.userAvatar = userAvatar;
        this.userRole = userRole;
        this.userWeight = userWeight;
        this.userJoinTime = userJoinTime;
        this.kickState = kickState;
        this.shield = shield;
        this.isShowName = isShowName;
        this.isTop = isTop;
        this.chatBg = chatBg;
        this.extend = extend;
    }

    @Generated
    public GroupMember() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getConversationID() {
        return this.conversationID;
    }

    public void setConversationID(String conversationID) {
        this.conversationID = conversationID;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickName() {
        return this.nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUserAvatar() {
        return this.userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public int getUserRole() {
        return this.userRole;
    }

    public void setUserRole(int userRole) {
        this.userRole = userRole;
    }

    public int getUserWeight() {
        return this.userWeight;
    }

    public void setUserWeight(int userWeight) {
        this.userWeight = userWeight;
    }

    public String getUserJoinTime() {
        return this.userJoinTime;
    }

    public void setUserJoinTime(String userJoinTime) {
        this.userJoinTime = userJoinTime;
    }

    public int getKickState() {
        return this.kickState;
    }

    public void setKickState(int kickState) {
        this.kickState = kickState;
    }

    public int getShield() {
        return this.shield;
    }

    public void setShield(int shield) {
        this.shield = shield;
    }

    public int getIsShowName() {
        return this.isShowName;
    }

    public void setIsShowName(int isShowName) {
        this.isShowName = isShowName;
    }

    public int getIsTop() {
        return this.isTop;
    }

    public void setIsTop(int isTop) {
        this.isTop = isTop;
    }

    public String getChatBg() {
        return this.chatBg;
    }

    public void setChatBg(String chatBg) {
        this.chatBg = chatBg;
    }

    public String getExtend() {
        return this.extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public ContactInfo getContactInfo() {
        return this.contactInfo;
    }

    public void setContactInfo(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;
    }
}
