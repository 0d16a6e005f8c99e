package ctrip.android.imlib.sdk.db.entity;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/**
 * A stored group profile.
 */
@Entity(nameInDb = "GROUP_INFO")
public class GroupInfo {

    @Id(autoincrement = true)
    private Long id;
    private String conversationID;
    private String groupName;
    private String groupAvatar;
    private String groupType;
    private int memberCount;
    private String summary;
    private String bulletin;
    private String bulletinTitle;
    private String extend;
    private int isPush;

    @Generated
    public GroupInfo(Long id, String conversationID, String groupName, String groupAvatar, String groupType, int memberCount, String summary, String bulletin, String bulletinTitle, String extend, int isPush) {
        this.id = id;
        this.conversationID = conversationID;
        this.groupName = groupName;
        this.groupAvatar = groupAvatar;
        this.groupType = groupType;
        this.memberCount = memberCount;
        this.summary = summary;
        this.bulletin = bulletin;
        this.bulletinTitle = bulletinTitle;
        this.extend = extend;
        this.isPush = isPush;
    }

    @Generated
    public GroupInfo() {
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

    public String getGroupName() {
        return this.groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupAvatar() {
        return this.groupAvatar;
    }

    public void setGroupAvatar(String groupAvatar) {
        this.groupAvatar = groupAvatar;
    }

    public String getGroupType() {
        return this.groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public int getMemberCount() {
        return this.memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public String getSummary() {
        return this.summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getBulletin() {
        return this.bulletin;
    }

    public void setBulletin(String bulletin) {
        this.bulletin = bulletin;
    }

    public String getBulletinTitle() {
        return this.bulletinTitle;
    }

    public void setBulletinTitle(String bulletinTitle) {
        this.bulletinTitle = bulletinTitle;
    }

    public String getExtend() {
        return this.extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public int getIsPush() {
        return this.isPush;
    }

    public void setIsPush(int isPush) {
        this.isPush = isPush;
    }
}
